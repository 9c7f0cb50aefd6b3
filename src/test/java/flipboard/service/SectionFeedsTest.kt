/*
 * Drives a Section against a local FlapServer on both fetch paths, chosen by
 * FeedConfig.UseNewUpdateFeed, and checks paging, sidebar groups, server actions, saving, the item
 * cache, lookups, cancelling and errors. Most scenarios are private functions taking newPath, each
 * called by a pair of tests with false and true. serve starts a server and writes its baseUrl into
 * the flipboard_settings preferences, and manager then sets the flag and creates a
 * FlipboardManager. await adds a listener, runs the starting call and pumps the main looper
 * through waitUntil until the recorded changes satisfy its done predicate. tearDown stops every
 * server started and restores the two FeedConfig values the tests change.
 */
package flipboard.service

import android.content.ContentValues
import android.os.Looper
import flipboard.model.Invite
import flipboard.model.TocSection
import flipboard.server.FlapServer
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A section's later pages, sidebars, server actions, persistence, lookups and control, on
 * FlapClient's path (UseNewUpdateFeed false) and on SectionUpdater's (true), from the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SectionFeedsTest {
    private val news = "flipboard/topic%2Fnews"
    /**
     * Holds every server serve starts, so tearDown can stop them all; scenarios that call serve
     * twice leave both running until then.
     */
    private val servers = mutableListOf<FlapServer>()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        servers.forEach { it.stop() }
        // FeedConfig is a singleton that outlives one test, so the path flag and the page size
        // that morePages lowers to 2 are put back here.
        FeedConfig.getInstance().UseNewUpdateFeed = false
        FeedConfig.getSettings().FeedFetchLoadMoreItemCount = 30
    }

    /**
     * extra is spliced in just before the closing brace, so it must begin with a comma, as image
     * does.
     */
    private fun item(id: String, extra: String = "") = """{"id": "$id", "type": "status", "title": "$id"$extra}"""
    /**
     * The imageUrl is what makes an item eligible as the section's TOC item in tocItem; items
     * built by item alone are passed over there.
     */
    private fun image(id: String) = item(id, """, "imageUrl": "http://127.0.0.1/$id.jpg"""")

    /** Starts a stand-in serving these sections and points the app's server_baseurl at it. */
    private fun serve(vararg sections: String): FlapServer {
        // User 7 and the given section objects, joined by commas, make the whole document the
        // server answers from.
        val server = FlapServer("""{"users": [{"userid": 7}], "sections": [${sections.joinToString(",")}]}""")
        servers += server
        // Port 0 lets the server pick a free port, and baseUrl is read only after start.
        server.start(0)
        // commit writes synchronously, so the URL is in the settings before the caller creates or
        // uses a manager.
        context.getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", server.baseUrl).commit()
        return server
    }

    private fun manager(newPath: Boolean): FlipboardManager {
        // The flag is set before the manager is created, and tearDown sets it back to false.
        FeedConfig.getInstance().UseNewUpdateFeed = newPath
        return FlipboardManager.create(context)
    }

    /**
     * Records what the section tells its listeners while start runs, until done (default: an update
     * has ended and the section is no longer updating).
     */
    private fun await(section: Section,
                      done: (List<Pair<Section.SectionChange, Any?>>) -> Boolean = { c -> c.any { it.first.isEndMessage } && !section.updating.get() },
                      start: () -> Unit): List<Pair<Section.SectionChange, Any?>> {
        // The listener may be called on a thread other than the polling loop's, so the list must
        // allow concurrent reads and writes.
        val changes = CopyOnWriteArrayList<Pair<Section.SectionChange, Any?>>()
        val listener = flipboard.toolbox.Listener<Section, Section.SectionChange, Any> { _, change, data -> changes += change to data }
        // Added before start, so changes sent synchronously by the starting call are recorded too.
        section.addListener(listener)
        start()
        waitUntil { done(changes) }
        // Removed so a later await on the same section starts with an empty record.
        section.removeListener(listener)
        return changes
    }

    /** Runs the main looper until done (at most 10 s). */
    private fun waitUntil(done: () -> Boolean) {
        // No failure at the deadline: the loop just stops and the caller's asserts decide the
        // outcome.
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            // idle runs the tasks queued on the main looper, where posted callbacks are delivered;
            // the sleep gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun List<Pair<Section.SectionChange, Any?>>.kinds() = map { it.first }

    /** Waits until the manager's background work queued so far (e.g. saving sections) is done. */
    private fun drainBackground() {
        val latch = CountDownLatch(1)
        // assertTrue fails the test if the queued task has not run within 10 s.
        FlipboardManager.runInBackground { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
    }

    /** A section the user follows: a row in the sections table, as the app keeps it. */
    private fun follow(remoteId: String) {
        FlipboardManager.create(context)
        // replace writes one row keyed by remoteid; position 0 and a descriptor with only the
        // remoteid are enough for user.getSectionById to find it in resetUser and
        // followedSectionIsSaved.
        DatabaseHandler.replace("sections", ContentValues().apply {
            put("remoteid", remoteId)
            put("descriptor", """{"remoteid": "$remoteId"}""".toByteArray())
            put("pos", 0)
        })
    }

    private fun Section.ids() = items.map { it.id }

    // More pages

    private fun morePages(newPath: Boolean) {
        // With a page size of 2 the five items come as n1 n2, then n3 n4, then n5.
        FeedConfig.getSettings().FeedFetchLoadMoreItemCount = 2
        serve("""{"remoteid": "$news", "items": [${(1..5).joinToString(",") { item("n$it") }}]}""")
        manager(newPath)
        val section = Section(TocSection(news))
        // The third argument limits the first page to two items, as the next assert shows.
        await(section) { section.fetchNew(true, null, 2) }
        assertEquals(listOf("n1", "n2"), section.ids())

        // loadMore returns true when it starts a fetch; the END_UPDATE data is a map with refresh
        // false, copied by toMap so it compares equal to a plain mapOf whatever its type.
        val end = await(section) { assertTrue(section.loadMore(false)) }.first { it.first.isEndMessage }
        assertEquals(Section.SectionChange.END_UPDATE to mapOf("refresh" to false), end.first to (end.second as Map<*, *>).toMap())
        assertEquals(listOf("n1", "n2", "n3", "n4"), section.ids())
        // n5 is still left, so the end is not reached after the second page.
        assertFalse(section.endReached)

        // The last page, with only n5, sets endReached.
        await(section) { section.loadMore(false) }
        assertEquals(listOf("n1", "n2", "n3", "n4", "n5"), section.ids())
        assertTrue(section.endReached)

        // At the end no page is fetched.
        val changes = await(section, { true }) { section.loadMore(false) }
        assertTrue(changes.isEmpty())
        assertFalse(section.updating.get())
    }

    @Test
    fun loadMoreAppendsTheNextPagesUntilTheEndOnTheOldPath() = morePages(false)

    @Test
    fun loadMoreAppendsTheNextPagesUntilTheEndOnTheNewPath() = morePages(true)

    // Sidebars

    private fun sidebars(newPath: Boolean) {
        // g2 appears twice, the second time without items or impressionValue, and the asserts
        // expect the group to keep s2 and seen; the entry of type sidebar lists the groups and a
        // profile link, and EOS ends the sidebar.
        serve("""{"remoteid": "$news", "shouldWaitForSidebar": true, "items": [${image("n1")}], "sidebar": [
            {"type": "sidebar", "sidebarType": "group", "groupId": "g1", "items": [${item("s1")}]},
            {"type": "sidebar", "sidebarType": "sidebar", "groups": [{"groupId": "g1"}, {"groupId": "g2"}],
             "profileSectionLink": {"remoteid": "flipboard/user%2F9"}},
            {"type": "sidebar", "sidebarType": "group", "groupId": "g2", "impressionValue": "seen", "items": [${item("s2")}]},
            {"type": "sidebar", "sidebarType": "group", "groupId": "g2"},
            {"type": "sidebar", "sidebarType": "EOS"}]}""")
        manager(newPath)
        val section = Section(TocSection(news))
        // shouldWaitForSidebar is true here, which is why END_UPDATE comes only after
        // NEW_SIDEBAR_DATA.
        val changes = await(section) { section.fetchNew(true) }.kinds()

        // END_UPDATE waits for the sidebar's end, which comes after the section's.
        assertEquals(listOf(Section.SectionChange.NEW_SIDEBAR_DATA, Section.SectionChange.END_UPDATE),
                changes.filter { it == Section.SectionChange.NEW_SIDEBAR_DATA || it.isEndMessage })
        val groups = section.sidebarGroups!!
        // Groups come in the order g1, g2, each with the ids of its items.
        assertEquals(listOf("g1" to listOf("s1"), "g2" to listOf("s2")), groups.map { g -> g.groupId to g.items.map { it.id } })
        assertEquals("seen", groups[1].impressionValue)
        assertEquals("flipboard/user%2F9", section.meta.profileSectionLink!!.remoteid)
        assertEquals(listOf("n1"), section.ids())
    }

    @Test
    fun sidebarItemsBuildTheGroupsAndEndTheUpdateOnTheOldPath() = sidebars(false)

    @Test
    fun sidebarItemsBuildTheGroupsAndEndTheUpdateOnTheNewPath() = sidebars(true)

    // Server actions

    private fun relogin(newPath: Boolean) {
        serve("""{"remoteid": "$news", "items": [${image("n1")}]}""")
        manager(newPath)
        val section = Section(TocSection(news))
        await(section) { section.fetchNew(true) }
        assertEquals("n1", section.tocItem!!.id)

        // The second server overwrites the URL in the settings; the manager already created
        // follows it, as theServerUrlSettingIsFollowedAfterACollectionAndAClear checks.
        serve("""{"remoteid": "$news", "action": "relogin", "items": [${image("n1")}]}""")
        val changes = await(section) { section.fetchNew(true) }
        // RELOGIN is sent as the end message in place of END_UPDATE.
        assertEquals(Section.SectionChange.RELOGIN, changes.first { it.first.isEndMessage }.first)
        assertTrue(section.items.isEmpty())
        assertNull(section.tocItem)
        // loadItems reads what the section stored, so an empty list shows the stored items were
        // dropped as well.
        assertTrue("the cache is cleared too", section.loadItems().isEmpty())
    }

    @Test
    fun reloginClearsTheSectionOnTheOldPath() = relogin(false)

    @Test
    fun reloginClearsTheSectionOnTheNewPath() = relogin(true)

    private fun refresh(newPath: Boolean) {
        val items = (1..3).joinToString(",") { item("n$it") }
        serve("""{"remoteid": "$news", "items": [$items]}""")
        manager(newPath)
        val section = Section(TocSection(news))
        await(section) { section.fetchNew(true, null, 2) }

        // The refresh action comes with the same items, so the section keeps n1 and n2 but refuses
        // further pages.
        serve("""{"remoteid": "$news", "action": "refresh", "items": [$items]}""")
        await(section) { section.fetchNew(true, null, 2) }
        assertEquals(listOf("n1", "n2"), section.ids())
        // loadMore returns false and, with done always true, the empty record shows it sent
        // nothing.
        val changes = await(section, { true }) { assertFalse(section.loadMore(false)) }
        assertTrue(changes.isEmpty())

        // The next first page lifts it.
        serve("""{"remoteid": "$news", "items": [$items]}""")
        // A first page without the action clears the block, so the next loadMore is accepted and
        // appends n3.
        await(section) { section.fetchNew(true, null, 2) }
        await(section) { assertTrue(section.loadMore(false)) }
        assertEquals(listOf("n1", "n2", "n3"), section.ids())
    }

    @Test
    fun aRefreshActionStopsFurtherPagesOnTheOldPath() = refresh(false)

    @Test
    fun aRefreshActionStopsFurtherPagesOnTheNewPath() = refresh(true)

    private fun resetUser(newPath: Boolean) {
        follow(news)
        // uid 7 matches the server's user, so the new manager starts as that user with the
        // followed section from follow.
        context.getSharedPreferences("flipboard_settings", 0).edit().putString("uid", "7").commit()
        serve("""{"remoteid": "$news", "action": "resetUser", "items": [${item("n1")}]}""")
        val manager = manager(newPath)
        val user = manager.user
        val section = user.getSectionById(news)!!
        // A reset sends no end message, so the wait ends when the manager holds a different user
        // and the section has stopped updating.
        val changes = await(section, { manager.user !== user && !section.updating.get() }) { section.fetchNew(true) }
        assertTrue(changes.none { it.first.isEndMessage })
        assertTrue(manager.user.isAnonymous)
        assertNull(manager.user.getSectionById(news))
        // A freshly created manager lacks the section too, so the reset reached what is stored,
        // not only the user in memory.
        assertNull(FlipboardManager.create(context).user.getSectionById(news))
    }

    @Test
    fun resetUserResetsTheUserOnTheOldPath() = resetUser(false)

    @Test
    fun resetUserResetsTheUserOnTheNewPath() = resetUser(true)

    private fun invite(newPath: Boolean) {
        serve("""{"remoteid": "$news", "invite": {"inviteToken": "t1", "magazineTarget": "mag1"}, "items": [${item("n1")}]}""")
        manager(newPath)
        val section = Section(TocSection(news))
        val posted = CopyOnWriteArrayList<Section.ChangeEvent>()
        // changeEvents is a second channel besides the listener, and the invite must appear on
        // both.
        section.changeEvents.subscribe { posted += it }
        // Cleared so the single usage event found below comes from this fetch.
        UsageEvent.submitted.clear()
        val changes = await(section) { section.fetchNew(true) }

        // The ACCEPT_INVITE change carries the Invite parsed from the answer as its data.
        val invite = changes.single { it.first == Section.SectionChange.ACCEPT_INVITE }.second as Invite
        assertEquals("mag1", invite.magazineTarget)
        assertSame(invite, (posted.single() as Section.ChangeEvent.AcceptInvite).invite)
        val event = UsageEvent.submitted.single { it.action == UsageEvent.EventAction.receive_contributor_invite }
        // The usage event records the section id and the invite's magazine target.
        assertEquals(news to "mag1", event.data[UsageEvent.CommonEventData.section_id] to event.data[UsageEvent.CommonEventData.magazine_id])
    }

    @Test
    fun aContributorInviteIsAnnouncedOnTheOldPath() = invite(false)

    @Test
    fun aContributorInviteIsAnnouncedOnTheNewPath() = invite(true)

    // Persistence

    private fun followedSectionIsSaved(newPath: Boolean) {
        val magazine = "auth/flipboard/magazine%2F1"
        // Following makes the section the user's own, which is what gets it saved; the unfollowed
        // sections of other scenarios are built directly instead.
        follow(magazine)
        serve("""{"remoteid": "$magazine", "title": "Picks", "feedType": "magazine", "authorDisplayName": "Ann",
            "magazineTarget": "mag1", "items": [${item("m1")}]}""")
        val section = manager(newPath).user.getSectionById(magazine)!!
        await(section) { section.fetchNew(true) }
        // The save is queued in the background, so it must finish before a new manager reads the
        // database.
        drainBackground()

        // The app starts again: the section comes from the database, its meta from the meta store.
        val saved = FlipboardManager.create(context).user.getSectionById(magazine)!!
        // A different instance proves the section was loaded again, not handed back from memory.
        assertNotSame(section, saved)
        assertEquals("Picks", saved.title)
        assertTrue(saved.isMagazine)
        assertEquals("Ann" to "mag1", saved.meta.authorDisplayName to saved.meta.magazineTarget)
        assertEquals(listOf("m1"), saved.loadItems().map { it.id })
    }

    @Test
    fun aFollowedSectionAndItsMetaAreSavedOnTheOldPath() = followedSectionIsSaved(false)

    @Test
    fun aFollowedSectionAndItsMetaAreSavedOnTheNewPath() = followedSectionIsSaved(true)

    private fun cache(newPath: Boolean) {
        serve("""{"remoteid": "$news", "items": [${image("n1")}, ${item("n2")}], "sidebar": [
            {"type": "sidebar", "sidebarType": "sidebar", "groups": [{"groupId": "g1", "items": [${item("s1")}]}]},
            {"type": "sidebar", "sidebarType": "EOS"}]}""")
        manager(newPath)
        val section = Section(TocSection(news))
        await(section) { section.fetchNew(true) }

        // reset empties the section in memory; loadItems then brings the fetched items back from
        // the cache, and the TOC item with them.
        section.reset()
        assertTrue(section.items.isEmpty())
        assertEquals(listOf("n1", "n2"), section.loadItems().map { it.id })
        assertEquals("n1", section.tocItem!!.id)

        // After a second reset the sidebar groups are gone from memory too, and must come back
        // through the observables.
        section.reset()
        assertNull(section.sidebarGroups)
        var observed: List<String?>? = null
        // observeItems emits asynchronously, so the looper is pumped until a value arrives.
        section.observeItems().subscribe { items -> observed = items.map { it.id } }
        waitUntil { observed != null }
        assertEquals(listOf("n1", "n2"), observed)
        assertEquals(listOf("s1"), section.observeSidebarGroups().toBlocking().first().single().items.map { it.id })

        // clear removes the cached items and sidebar groups, so after reset both reads come back
        // empty.
        section.clear()
        section.reset()
        assertTrue(section.loadItems().isEmpty())
        assertTrue(section.observeSidebarGroups().toBlocking().first().isEmpty())
    }

    @Test
    fun fetchedItemsAndSidebarGroupsComeBackFromTheCacheOnTheOldPath() = cache(false)

    @Test
    fun fetchedItemsAndSidebarGroupsComeBackFromTheCacheOnTheNewPath() = cache(true)

    // Lookups and control

    private fun findItem(newPath: Boolean) {
        // Group g1 holds c1 and c2, so findItem must look inside groups as well as at the top
        // level.
        serve("""{"remoteid": "$news", "items": [
            {"id": "g1", "type": "group", "items": [${item("c1")}, ${item("c2")}]}, ${item("n1")}]}""")
        manager(newPath)
        val section = Section(TocSection(news))
        await(section) { section.fetchNew(true) }
        assertEquals("c2", section.findItem("c2")!!.id)
        assertEquals("n1", section.findItem("n1")!!.id)

        serve("""{"remoteid": "$news", "items": [${item("n3")}]}""")
        await(section) { section.fetchNew(true) }
        // The second fetch replaces the items with n3 alone, yet c2 from the replaced group is
        // still found below.
        assertEquals(listOf("n3"), section.ids())
        // Only the section knows the children of a group it swapped out (not the app-wide lookup).
        assertEquals("c2", section.findItem("c2")?.id)
        assertNull(section.findItem("nowhere"))
    }

    @Test
    fun findItemLooksInTheItemsTheirGroupsAndTheItemsSwappedOutOnTheOldPath() = findItem(false)

    @Test
    fun findItemLooksInTheItemsTheirGroupsAndTheItemsSwappedOutOnTheNewPath() = findItem(true)

    private fun tocItem(newPath: Boolean) {
        // plain has no image, muted has one but is by bob, who is muted below, and inside g1 only
        // c2 has an image; c2 comes before n2, so it becomes the TOC item.
        serve("""{"remoteid": "$news", "items": [${item("plain")},
            ${item("muted", """, "imageUrl": "http://127.0.0.1/m.jpg", "authorUsername": "bob"""")},
            {"id": "g1", "type": "group", "items": [${item("c1")}, ${image("c2")}]}, ${image("n2")}]}""")
        val manager = manager(newPath)
        // Muted authors are set before the fetch, because the TOC item is chosen while the items
        // arrive.
        manager.user.getUserState().state.data.mutedAuthors = listOf("bob")
        val section = Section(TocSection(news))
        val changes = await(section) { section.fetchNew(true) }
        assertEquals("c2", section.tocItem!!.id)
        // NEW_TOC_ITEM is sent once, carrying c2.
        assertEquals(listOf("c2"), changes.filter { it.first == Section.SectionChange.NEW_TOC_ITEM }.map { (it.second as flipboard.model.FeedItem).id })
    }

    @Test
    fun theTocItemIsTheFirstUnmutedItemWithAnImageOnTheOldPath() = tocItem(false)

    @Test
    fun theTocItemIsTheFirstUnmutedItemWithAnImageOnTheNewPath() = tocItem(true)

    /** Only the old path keeps its fetches where cancelUpdates finds them. */
    @Test
    fun cancelUpdatesCancelsOnlyThatUsersFetches() {
        val other = "flipboard/topic%2Fother"
        serve("""{"remoteid": "$news", "items": [${item("n1")}]}""", """{"remoteid": "$other", "items": [${item("o1")}]}""")
        val manager = manager(false)
        val cancelled = Section(TocSection(news))
        val kept = Section(TocSection(other))
        val otherUser = User()
        // Both fetches are only queued here; nothing goes to the server before start.
        val keptFetch = manager.newSectionFetchWithFlag(otherUser, true)
        keptFetch.fetchSection(kept)
        val fetch = manager.newSectionFetchWithFlag(manager.user, true)
        fetch.fetchSection(cancelled)
        // Called before either fetch starts, and only for the manager's own user, so the fetch
        // made for otherUser is left alone.
        manager.cancelUpdates(manager.user)

        // A cancelled fetch sends no end message, so the wait ends on IN_PROGRESS with false as
        // its data.
        val changes = await(cancelled, { c -> c.any { it.first == Section.SectionChange.IN_PROGRESS && it.second == false } }) { fetch.start() }
        assertTrue(changes.none { it.first.isEndMessage })
        assertTrue(cancelled.items.isEmpty())
        await(kept) { keptFetch.start() }
        assertEquals(listOf("o1"), kept.ids())
    }

    private fun serverDown(newPath: Boolean) {
        // The server's down flag is what yields the ServiceDownError checked below.
        serve("""{"remoteid": "$news", "down": true, "items": [${item("n1")}]}""")
        manager(newPath)
        val section = Section(TocSection(news))
        val changes = await(section) { section.fetchNew(true) }
        // EXCEPTION comes first, then END_UPDATE still follows.
        assertEquals(listOf(Section.SectionChange.EXCEPTION, Section.SectionChange.END_UPDATE), changes.kinds().filter { it.isEndMessage })
        // The EXCEPTION change carries the error as its data.
        val error = changes.first { it.first.isEndMessage }.second
        assertTrue(error.toString(), error is FlapClient.ServiceDownError)
    }

    @Test
    fun a418AnswerReachesTheSectionAsTheServerBeingDownOnTheOldPath() = serverDown(false)

    @Test
    fun a418AnswerReachesTheSectionAsTheServerBeingDownOnTheNewPath() = serverDown(true)

    // The rules these rest on

    /** A remote id override fetches another feed once: the section adopts it and starts afresh. */
    @Test
    fun anOverriddenRemoteIdIsFetchedOnceOnBothPaths() {
        // Both paths run within one test; each pass serves afresh and names its own old remote id
        // so the two sections differ.
        for (newPath in listOf(false, true)) {
            serve("""{"remoteid": "$news", "items": [${item("n1")}]}""")
            manager(newPath)
            val section = Section(TocSection("flipboard/topic%2Fold$newPath"))
            // The section asks for news in place of its own remote id.
            section.overrideRemoteId = news
            await(section) { section.fetchNew(true) }
            assertEquals(listOf("n1"), section.ids())
            // After the fetch the section has taken news as its remote id and cleared the
            // override, so the next fetch asks for news itself.
            assertEquals(news, section.tocSection.remoteid)
            assertNull(section.overrideRemoteId)
        }
    }

    /** Items of different authors before the section's cover leave it the cover all the same. */
    @Test
    fun aCoverAfterItemsOfOtherAuthorsBecomesTheSectionsCover() {
        val byAnn = item("n1", """, "authorUsername": "ann"""")
        val byBob = item("n2", """, "authorUsername": "bob"""")
        // Two items by ann and bob come before the sectionCover item, so the authors differ.
        serve("""{"remoteid": "$news", "items": [$byAnn, $byBob, {"id": "c1", "type": "sectionCover", "imageUrl": "http://127.0.0.1/c1.jpg"}]}""")
        manager(false)
        val section = Section(TocSection(news))
        await(section) { section.fetchNew(true) }
        assertEquals("c1", section.coverItem!!.id)
        // The cover is still taken although the authors differ, so sameAuthor is false.
        assertFalse(section.sameAuthor)
    }

    /** SharedPreferences keeps its listeners weakly, and tells them of a clear() with a null key. */
    @Test
    fun theServerUrlSettingIsFollowedAfterACollectionAndAClear() {
        val manager = manager(false)
        // A collection here would drop a settings listener that nothing else holds strongly.
        System.gc()
        // A clear reaches listeners with a null key, and the manager must still follow the URL
        // written afterwards.
        context.getSharedPreferences("flipboard_settings", 0).edit().clear().commit()
        val server = serve("""{"remoteid": "$news", "items": [${item("n1")}]}""")
        // The URL written by serve after the clear must reach the manager created before it.
        assertEquals(server.baseUrl, manager.baseUrl)
    }
}
