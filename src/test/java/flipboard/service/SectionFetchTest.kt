/*
 * Checks a section's first page against one shared FlapServer on both paths chosen by
 * FeedConfig.UseNewUpdateFeed: its items, title and TOC item, the user id the server assigns,
 * reuse of local copies, unknown sections and error answers. manager starts the server unless
 * given a baseUrl, writes the URL into flipboard_settings, sets the path flag and creates a
 * FlipboardManager. awaitEnd records changes while pumping the main looper until an end message or
 * 10 s. Tests that loop over both paths stop the server at the end of each pass so manager can
 * start it again.
 */
package flipboard.service

import android.os.Looper
import flipboard.model.TocSection
import flipboard.server.FlapServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A section's first page, on FlapClient's path and on SectionUpdater's, from the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SectionFetchTest {
    private val news = "flipboard/topic%2Fnews"
    private val broken = "flipboard/topic%2Fbroken"
    /**
     * The broken section's item has a string for nsfw; that malformed item is what must end its
     * fetch in EXCEPTION.
     */
    private val server = FlapServer("""{"sections": [
        {"remoteid": "$news", "title": "News", "feedType": "topic", "items": [
            {"id": "n1", "type": "status", "title": "First", "imageUrl": "http://127.0.0.1/n1.jpg"},
            {"id": "n2", "type": "status", "title": "Second"}]},
        {"remoteid": "$broken", "items": [{"id": "b1", "type": "status", "nsfw": "lots"}]}]}""")

    @After
    fun tearDown() {
        server.stop()
        FeedConfig.getInstance().UseNewUpdateFeed = false
    }

    /**
     * The default argument starts the server, and start returns the port it picked, so every call
     * without a baseUrl starts the server.
     */
    private fun manager(newPath: Boolean, baseUrl: String = "http://127.0.0.1:${server.start(0)}"): FlipboardManager {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", baseUrl).commit()
        FeedConfig.getInstance().UseNewUpdateFeed = newPath
        return FlipboardManager.create(context)
    }

    /** Collects what the section tells its listeners until an update ends. */
    private fun awaitEnd(section: Section, start: () -> Unit): List<Section.SectionChange> {
        val changes = java.util.concurrent.CopyOnWriteArrayList<Section.SectionChange>()
        section.addListener { _, change, _ -> changes += change }
        start()
        val deadline = System.currentTimeMillis() + 10000
        // Stops at the first end message, or silently at the deadline, leaving the asserts to
        // fail.
        while (changes.none { it.isEndMessage } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return changes
    }

    private fun fetchFirstPage(newPath: Boolean) {
        manager(newPath)
        val section = Section(TocSection(news))
        // fetchNew returns true when it starts a fetch.
        val changes = awaitEnd(section) { assertTrue(section.fetchNew(true)) }
        assertEquals(Section.SectionChange.END_UPDATE, changes.first { it.isEndMessage })
        assertEquals(listOf("n1", "n2"), section.items.map { it.id })
        assertEquals("News", section.title)
        assertEquals("n1", section.tocItem!!.id)
    }

    @Test
    fun sectionFetchesItsFirstPageOnTheOldPath() = fetchFirstPage(false)

    @Test
    fun sectionFetchesItsFirstPageOnTheNewPath() = fetchFirstPage(true)

    @Test
    fun newUserGetsTheIdTheServerAssignsAndKeepsIt() {
        for (newPath in listOf(false, true)) {
            val manager = manager(newPath)
            assertTrue(manager.user.isAnonymous)
            val section = Section(TocSection(news))
            awaitEnd(section) { section.fetchNew(true) }
            val userId = manager.user.userId
            assertFalse(manager.user.isAnonymous)
            // A manager created afresh reads back the same id, so it was stored and not only kept
            // in memory.
            assertEquals(userId, FlipboardManager.create(RuntimeEnvironment.getApplication()).user.userId)
            // Resets the user so the next pass starts anonymous again.
            FlipboardManager.resetUserState()
            server.stop()
        }
    }

    @Test
    fun abbreviatedItemsAreSwappedForTheLocalCopies() {
        for (newPath in listOf(false, true)) {
            manager(newPath)
            val section = Section(TocSection(news))
            awaitEnd(section) { section.fetchNew(true) }
            val first = section.items
            awaitEnd(section) { section.fetchNew(true) }
            assertEquals(listOf("First", "Second"), section.items.map { it.title })
            // The same instance after the second fetch shows the items in the answer were replaced
            // by the copies the section already held.
            assertSame(first[0], section.items[0])
            server.stop()
        }
    }

    @Test
    fun sectionsTheServerDoesNotKnowAreSkipped() {
        val manager = manager(false)
        val known = Section(TocSection(news))
        val unknown = Section(TocSection("flipboard/topic%2Fnowhere"))
        val unknownChanges = java.util.concurrent.CopyOnWriteArrayList<Section.SectionChange>()
        unknown.addListener { _, change, _ -> unknownChanges += change }
        awaitEnd(known) {
            // Both pages are queued in one fetch before start, the second for a remote id the
            // server does not serve.
            val fetch = manager.newSectionFetchWithFlag(manager.user, true)
            fetch.fetchSectionPage(known, null, null)
            fetch.fetchSectionPage(unknown, null, null)
            fetch.start()
        }
        assertEquals(listOf("n1", "n2"), known.items.map { it.id })
        assertTrue(unknown.items.isEmpty())
        // The unknown section is left with no items and not marked as updating.
        assertFalse(unknown.updating.get())
    }

    @Test
    fun aNon200AnswerOrAMalformedItemReachesTheSectionAsAnError() {
        for (newPath in listOf(false, true)) {
            // Appending /missing to the URL gives a non-200 answer for news; an empty suffix with
            // broken gives a normal answer holding the malformed item.
            for ((path, remoteId) in listOf("/missing" to news, "" to broken)) {
                manager(newPath, "http://127.0.0.1:${server.start(0)}$path")
                val section = Section(TocSection(remoteId))
                val changes = awaitEnd(section) { section.fetchNew(true) }
                assertEquals(Section.SectionChange.EXCEPTION, changes.first { it.isEndMessage })
                assertTrue(section.items.isEmpty())
                server.stop()
            }
        }
    }
}
