/*
 * Drives the app's screens under Robolectric against an in-process FlapServer seeded from the JSON
 * state below: one topic section whose four items are two statuses, a pagebox list and a video,
 * one comment on item n1 by user 8, that user's own section, and a follow recommendation. Each
 * test builds the next activity from the intent the previous screen started, and checks what shows
 * by walking the view tree. Loading is asynchronous, so checks go through waitUntil. A new server
 * is started with each test instance and stopped in tearDown, which also restores the feed page
 * sizes that one test lowers.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.gui.dialog.DialogBuilder
import flipboard.server.FlapServer
import flipboard.service.FeedConfig
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each screen as the manifest declares it, started as the screen before starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ScreensTest {
    /**
     * The slash of the topic's id is percent-encoded here, and the same string is used in the
     * server state and in EXTRA_SECTION_ID, so the two must stay identical.
     */
    private val news = "flipboard/topic%2Fnews"
    /**
     * The comment's key "n1" and userid "8" tie it to the first item and to the user whose section
     * "flipboard/user%2F8" the author test opens; the video row sits at adapter index 2, after n1
     * and p1.
     */
    private val server = FlapServer("""{
        "contentGuide": [{"title": "Topics", "sections": [{"remoteid": "$news", "service": "flipboard", "title": "News"}]}],
        "users": [{"userid": 8, "name": "Ann"}], "commentary": {"n1": [{"id": "c1", "type": "comment", "userid": "8", "text": "Agreed"}]},
        "sections": [{"remoteid": "flipboard/user%2F8", "items": [{"id": "a1", "type": "status", "title": "By Ann"}]},
            {"remoteid": "$news", "title": "News", "items": [
            {"id": "n1", "type": "status", "title": "First"}, {"id": "p1", "type": "pageboxList"},
            {"id": "v1", "type": "video", "title": "Sea", "sourceURL": "https://video.example/sea.mp4"},
            {"id": "n2", "type": "status", "title": "Second"}]}],
        "followRecommendations": {"News": [{"remoteid": "flipboard/topic%2Fscience", "title": "Science"}]}}""")
    private val app = RuntimeEnvironment.getApplication()

    init {
        // start(0) lets the system pick a free port and returns it; the base url is committed
        // before any activity is built, so every request the app makes goes to this server.
        app.getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", "http://127.0.0.1:${server.start(0)}").commit()
    }

    /**
     * FeedConfig settings outlive a test in the same JVM, so the 2-item pages set by the paging
     * test are put back to 30 here.
     */
    @After
    fun tearDown() {
        server.stop()
        FeedConfig.getSettings().FeedFetchInitialItemCount = 30
        FeedConfig.getSettings().FeedFetchLoadMoreItemCount = 30
    }

    /**
     * Each pass runs what is queued on the main looper, then sleeps 20 ms so background requests
     * can finish; after 10 s the final assert fails the test with the condition still false.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Pre-order flattening of the tree: the view itself, then each child's subtree in child order.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * isShown requires the view and all its ancestors to be visible, so rows scrolled out or
     * hidden don't match; the text must match exactly, and null means nothing matched.
     */
    private fun shown(activity: Activity, text: String) = views(activity.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }

    /**
     * The intent must name an explicit component, or the !! throws; setup() takes the activity
     * through create, start and resume.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <A : Activity> start(intent: Intent): A = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup().get()

    /** Taps the list row that shows the text. */
    private fun tap(activity: Activity, text: String) {
        // Throws if the text isn't shown; the climb stops at the RecyclerView's direct child, the
        // row's item view, so the click goes to the row rather than to the inner TextView.
        var row = shown(activity, text)!!
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
    }

    private fun list(activity: Activity) = views(activity.window.decorView).first { it is RecyclerView } as RecyclerView

    /**
     * Each call removes and returns the oldest intent started from the activity, or null when
     * there is none.
     */
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity

    private fun sectionScreen(): SectionActivity = start(Intent(app, SectionActivity::class.java).putExtra(SectionActivity.EXTRA_SECTION_ID, news))

    @Test
    fun theLauncherShowsTheAvatarChooserAndTheContentGuideWhoseRowOpensItsSection() {
        val launcher = start<FlipboardActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        launcher.findViewById<View>(R.id.launch_avatar).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(launcher.supportFragmentManager.findFragmentByTag("dialog_avatar_chooser_source") is DialogBuilder)
        waitUntil { shown(launcher, "News") != null }
        tap(launcher, "News")
        assertEquals(news, next(launcher).getStringExtra(SectionActivity.EXTRA_SECTION_ID))
    }

    @Test
    fun theSectionListsItsItemsFromTheServerAndMoreAtTheEndOfTheList() {
        // With pages of 2 the first fetch shows exactly 2 rows, and scrolling to the end must
        // fetch the other 2 of the section's 4 items.
        FeedConfig.getSettings().FeedFetchInitialItemCount = 2
        FeedConfig.getSettings().FeedFetchLoadMoreItemCount = 2
        val screen = sectionScreen()
        val list = list(screen)
        waitUntil { list.adapter!!.itemCount == 2 }
        assertTrue(shown(screen, "First") != null)
        list.scrollBy(0, 10000)
        waitUntil { list.adapter!!.itemCount == 4 }
    }

    @Test
    fun aPageboxFollowsAndItemsOpenTheirCommentsOrThePlayer() {
        val screen = sectionScreen()
        waitUntil { shown(screen, "Science") != null }
        // Only the pagebox row counts as viewed at this point, so exactly one tracked item is
        // expected.
        assertEquals("pageboxList", screen.usageTracker.itemsViewed.single().type)
        views(screen.window.decorView).first { it is FollowButton }.performClick()
        // Passes once the server's record of the current user contains the followed section's id.
        waitUntil { server.getUser(FlipboardManager.instance.user.userId.toLong())!!.toString().contains("flipboard/topic%2Fscience") }
        tap(screen, "First")
        assertEquals(CommentsActivity::class.java.name, next(screen).component!!.className)
        // Brings the video row at index 2 into the list, and idling lays it out so it can be
        // tapped.
        list(screen).scrollToPosition(2)
        shadowOf(Looper.getMainLooper()).idle()
        tap(screen, "Sea")
        // The player is started with the item's sourceURL as the intent's data.
        assertEquals(Uri.parse("https://video.example/sea.mp4"), next(screen).data)
    }

    @Test
    fun theCommentsOfAnItemShowAndTheirAuthorOpensTheAuthorsSection() {
        val screen = sectionScreen()
        waitUntil { shown(screen, "First") != null }
        tap(screen, "First")
        // The comments screen is built from the intent the tap on "First" started.
        val comments = start<CommentsActivity>(next(screen))
        waitUntil { shown(comments, "Agreed") != null }
        shown(comments, "Ann")!!.performClick()
        val authorSection = start<SectionActivity>(next(comments))
        waitUntil { shown(authorSection, "By Ann") != null }
    }

    @Test
    fun theVideoPlaysWithTheControllerShownOnATouch() {
        val player = start<VideoActivity>(Intent(app, VideoActivity::class.java).setData(Uri.parse("https://video.example/sea.mp4")))
        // Playback starts with no tap, and the controller starts hidden.
        assertTrue(player.isPlaying())
        assertFalse(player.controller.isShowing)
        (player.controller.parent as View).performClick()
        // Idling for 500 ms runs the delayed work that shows the controller after the touch.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertTrue(player.controller.isShowing)
        // A tap on the play button while playing pauses.
        player.controller.playButton.performClick()
        assertFalse(player.isPlaying())
    }
}
