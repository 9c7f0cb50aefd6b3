/*
 * Runs the three follow-recommendation card views (list, one-up and four-up) under Robolectric
 * against a local FlapServer seeded with user 7 and two recommendation groups: "News" with topics
 * 1–6 and "Sports" with topics 7–9. Each test builds a card with card(), which binds it to a
 * pagebox item of the section with the given title, so the card shows that title's recommendations
 * once the asynchronous fetch lands. waitUntil drives the main looper until the views fill. Tests
 * then click buttons and rows and check several results: the user's followed sections, what the
 * server still recommends, the section id of the started activity and the counts in the tracker.
 * setUp must run before any card exists, because it points the settings at the server's port and
 * creates FlipboardManager.
 */
package flipboard.gui.community

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.config.FeatureFlags
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.SectionItemView
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.server.FlapServer
import flipboard.service.ApiManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.usage.UsageLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The follow-recommendation cards, bound as a section feed binds them, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class FollowDiscoveryTest {
    /**
     * Builds the JSON objects for the topics in range, joined with ", ". Only topic 2 gets no
     * "description", which the list test uses to check a gone subtitle; for example, topics(1..2)
     * gives two objects and only the first has "About 1".
     */
    private fun topics(range: IntRange) = range.joinToString {
        """{"remoteid": "flipboard/topic%2Ft$it", "title": "Topic $it"${if (it == 2) "" else """, "description": "About $it""""}}"""
    }

    /**
     * News holds six topics, so a four-up card has two spare to swap in after follows; Sports
     * holds three, so its fourth grid cell and fourth and fifth list rows have nothing to show.
     */
    private val server = FlapServer("""{"users": [{"userid": 7}],
        "followRecommendations": {"News": [${topics(1..6)}], "Sports": [${topics(7..9)}]}}""")
    /**
     * JUnit makes a new test instance per test, so itemsViewed starts empty in each test and
     * collects the entries of every card that test builds.
     */
    private val tracker = SectionViewUsageTracker()
    private lateinit var activity: FlipboardActivity

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        // The base URL uses the port server.start(0) returns, and both values must be committed
        // before FlipboardManager.create reads the settings.
        context.getSharedPreferences("flipboard_settings", 0).edit()
                .putString("server_baseurl", "http://127.0.0.1:${server.start(0)}").putString("uid", "7").commit()
        FlipboardManager.create(context)
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // On for every test; the one-up test turns it off midway to check a card that keeps its
        // recommendation after a follow.
        FeatureFlags.followDiscoveryReplaceOnFollow = true
    }

    @After
    fun tearDown() {
        server.stop()
        // FeatureFlags is static, so the flag is put back or it would carry into later tests.
        FeatureFlags.followDiscoveryReplaceOnFollow = false
    }

    /** The card inflated into the activity and bound to the pagebox item of the section titled [title]. */
    private fun <V : View> card(layout: Int, title: String = "News"): V {
        // The cast is unchecked, so a wrong V only fails where the caller uses the card.
        @Suppress("UNCHECKED_CAST")
        val card = LayoutInflater.from(activity).inflate(layout, null) as V
        activity.setContentView(card)
        // The three card types each expose their own tracker property, so each case assigns it
        // separately.
        when (card) {
            is FollowDiscoveryListView -> card.sectionViewUsageTracker = tracker
            is FollowDiscoveryOneUpView -> card.sectionViewUsageTracker = tracker
            is FollowDiscoveryFourUpView -> card.sectionViewUsageTracker = tracker
        }
        (card as SectionItemView).bind(Section(TocSection("flipboard/topic%2F$title").apply { this.title = title }),
                FeedItem().apply { id = "pagebox-$title"; type = "pagebox" })
        return card
    }

    /**
     * Robolectric's paused main looper runs posted work only when idled. Each pass advances it 20
     * ms of virtual time, then sleeps 10 ms of real time so network threads can answer. The final
     * assert fails if the condition is still false after the 10 s real-time deadline.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * A topic counts as followed when the signed-in user's sections include its id.
     */
    private fun isFollowed(topic: Int) = FlipboardManager.instance.user.getSectionById("flipboard/topic%2Ft$topic") != null
    /**
     * Asks the server again, blocking, whether the topic is still in News. The list test shows
     * that a follow removes it from the server's recommendations and an unfollow brings it back.
     */
    private fun serverRecommends(topic: Int) = ApiManager.getApi().followRecommendations().toBlocking().first()["News"]!!
            .any { it.title == "Topic $topic" }
    /**
     * Takes the next intent the activity started and consumes it, so each call reads a new start.
     */
    private fun openedSection() = shadowOf(activity).nextStartedActivity.getStringExtra(SectionActivity.EXTRA_SECTION_ID)

    @Test
    fun listCardShowsFiveRecommendationsThatFollowAndOpen() {
        val list = card<FollowDiscoveryListView>(R.layout.item_follow_discovery_list)
        // Child 0 is the header; the five rows are children 1 to 5.
        val rows = (1..5).map { list.getChildAt(it) }
        waitUntil { rows.map { it.text(R.id.follow_discovery_list_item_title) } == (1..5).map { "Topic $it" } }
        assertTrue(rows.all { it.visibility == View.VISIBLE })
        assertEquals("About 1", rows[0].text(R.id.follow_discovery_list_item_subtitle))
        // Topic 2 has no description, so its subtitle is gone rather than shown empty.
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.follow_discovery_list_item_subtitle).visibility)
        assertTrue(rows.all { it.findViewById<ImageView>(R.id.follow_discovery_list_item_avatar).drawable != null })

        val button = rows[0].findViewById<View>(R.id.follow_discovery_list_item_follow_button)
        button.performClick()
        // The follow finishes asynchronously, so both the user's sections and the button text must
        // settle before the check.
        waitUntil { isFollowed(1) && rows[0].text(R.id.follow_discovery_list_item_follow_button) == "Following" }
        assertFalse(serverRecommends(1))
        button.performClick()
        waitUntil { !isFollowed(1) && rows[0].text(R.id.follow_discovery_list_item_follow_button) == "Follow" }
        assertTrue(serverRecommends(1))

        // A click on the row itself, outside its button, opens that topic's section.
        rows[1].performClick()
        assertEquals("flipboard/topic%2Ft2", openedSection())
        list.trackVisibility(true)
        // One visibility pass records a single entry that counts all five shown rows.
        assertEquals(5, tracker.itemsViewed.single().count)
    }

    @Test
    fun oneUpCardShowsTheFirstRecommendationAndTheNextAfterAFollow() {
        val card = card<FollowDiscoveryOneUpView>(R.layout.item_follow_discovery_one_up)
        waitUntil { card.text(R.id.follow_discovery_grid_item_title) == "Topic 1" }
        card.findViewById<View>(R.id.follow_discovery_grid_item_follow_button).performClick()
        // With replace-on-follow on, the card shows the next recommendation at once, asserted
        // before the network follow is awaited.
        assertEquals("Topic 2", card.text(R.id.follow_discovery_grid_item_title))
        // Follows from this card type are logged with the pagebox type "pageboxSingle".
        assertEquals("pageboxSingle", UsageLogger.pageboxFollows.last().pageboxType)
        waitUntil { isFollowed(1) }

        FeatureFlags.followDiscoveryReplaceOnFollow = false
        val unchanged = card<FollowDiscoveryOneUpView>(R.layout.item_follow_discovery_one_up, "Sports")
        waitUntil { unchanged.text(R.id.follow_discovery_grid_item_title) == "Topic 7" }
        unchanged.findViewById<View>(R.id.follow_discovery_grid_item_follow_button).performClick()
        waitUntil { isFollowed(7) }
        // With the flag off, the followed topic stays on the card.
        assertEquals("Topic 7", unchanged.text(R.id.follow_discovery_grid_item_title))
        unchanged.findViewById<View>(R.id.follow_discovery_one_up_display_item).performClick()
        assertEquals("flipboard/topic%2Ft7", openedSection())
        unchanged.trackVisibility(true)
        assertEquals(1, tracker.itemsViewed.last().count)
    }

    @Test
    fun fourUpCardFillsItsGridAndReplacesAFollowedCellWithTheNextUnused() {
        val card = card<FollowDiscoveryFourUpView>(R.layout.item_follow_discovery_four_up)
        val cells = (1..4).map { card.getChildAt(it) }
        fun titles() = cells.map { it.text(R.id.follow_discovery_grid_item_title) }
        waitUntil { titles() == (1..4).map { "Topic $it" } }
        // Traced from titles 1,2,3,4 with 5 and 6 unused: cell 2 (Topic 3) becomes Topic 5, cell 0
        // (Topic 1) becomes Topic 6, and cell 1 (Topic 2) keeps Topic 2 because nothing unused is
        // left.
        for (cell in listOf(2, 0, 1)) {
            cells[cell].findViewById<View>(R.id.follow_discovery_grid_item_follow_button).performClick()
        }
        assertEquals(listOf("Topic 6", "Topic 2", "Topic 5", "Topic 4"), titles())
        assertEquals("pageboxGrid", UsageLogger.pageboxFollows.last().pageboxType)
        waitUntil { isFollowed(1) && isFollowed(3) && isFollowed(2) }
        cells[3].performClick()
        assertEquals("flipboard/topic%2Ft4", openedSection())
        card.trackVisibility(true)
        assertEquals(4, tracker.itemsViewed.single().count)

        val sports = card<FollowDiscoveryFourUpView>(R.layout.item_follow_discovery_four_up, "Sports")
        waitUntil { sports.getChildAt(3).text(R.id.follow_discovery_grid_item_title) == "Topic 9" }
        // Sports has only three topics, so child 4, the fourth cell, is gone.
        assertEquals(View.GONE, sports.getChildAt(4).visibility)
    }

    /**
     * requestLayout makes measure run again even when the specs match the last ones, so each call
     * lays out afresh.
     */
    private fun View.measureAndLayout(width: Int, height: Int) {
        requestLayout()
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, width, height)
    }

    @Test
    fun fourUpSplitsTheRoomBelowItsHeaderIntoTwoRowsOfCenteredStacks() {
        val card = card<FollowDiscoveryFourUpView>(R.layout.item_follow_discovery_four_up)
        waitUntil { card.getChildAt(4).text(R.id.follow_discovery_grid_item_title) == "Topic 4" }
        card.setPadding(10, 20, 10, 20)
        // After padding the grid has 700 by 961 pixels: two 350-wide columns at lefts 10 and 360,
        // and two rows of (961 − header) / 2 each, ending at 1001 − 20 = 981.
        card.measureAndLayout(720, 1001)
        val header = card.getChildAt(0).height
        val cells = (1..4).map { card.getChildAt(it) }
        assertEquals(List(4) { 350 }, cells.map { it.width })
        assertEquals(List(4) { (961 - header) / 2 }, cells.map { it.height })
        assertEquals(listOf(10, 360, 10, 360), cells.map { it.left })
        assertEquals(listOf(20 + header, 981), listOf(cells[0].top, cells[3].bottom))

        // The avatar is capped at 40% of the width; when the cell is short it takes what is left,
        // and the stack of avatar, texts and button is centred (a gone subtitle takes no room).
        val cell = cells[1] as FollowDiscoveryGridItemView
        // 40% of the 350 width gives 140.
        assertEquals(140, cell.findViewById<View>(R.id.follow_discovery_grid_item_avatar).height)
        cell.bind(ConfigSection().apply { remoteid = "flipboard/topic%2Ft2"; title = "Topic 2" }, FollowDiscoveryGridItemView.GridItemStyle.ONE_UP)
        // 150 pixels is shorter than the full stack, so the avatar shrinks below its 140 cap but
        // keeps some height.
        cell.measureAndLayout(350, 150)
        val avatar = cell.findViewById<View>(R.id.follow_discovery_grid_item_avatar)
        assertEquals(View.GONE, cell.findViewById<View>(R.id.follow_discovery_grid_item_subtitle).visibility)
        assertEquals(listOf(0, 150), listOf(avatar.top, cell.findViewById<View>(R.id.follow_discovery_grid_item_follow_button).bottom))
        assertTrue(avatar.height in 1..139)
    }

    @Test
    fun listShowsTheRowsThatFitAndHidesRowsWithoutARecommendation() {
        val list = card<FollowDiscoveryListView>(R.layout.item_follow_discovery_list, "Sports")
        val rows = (1..5).map { list.getChildAt(it) }
        waitUntil { rows[2].text(R.id.follow_discovery_list_item_title) == "Topic 9" }
        // Only three Sports topics exist, so rows 4 and 5 are hidden even though 2000 pixels would
        // fit them.
        list.measureAndLayout(400, 2000)
        assertEquals(listOf(true, true, true, false, false), rows.map { it.visibility == View.VISIBLE })
        val header = list.getChildAt(0).bottom
        // One row's height plus the gap to the next row.
        val rowHeight = rows[0].height + rows[1].top - rows[0].bottom
        // The spare room is split evenly: the gap between the header and the first row matches the
        // gap below the third row, to within a pixel.
        assertEquals((2000 - list.paddingBottom - rows[2].bottom).toDouble(), (rows[0].top - header).toDouble(), 1.0)

        for (pass in 1..2) {
            // The height fits two and a half rows, so only two show. It is laid out twice to check
            // that a second pass gives the same rows.
            list.measureAndLayout(400, header + list.paddingBottom + 2 * rowHeight + rowHeight / 2)
            assertEquals(listOf(true, true, false, false, false), rows.map { it.visibility == View.VISIBLE })
        }

        // A row: the texts sit between the avatar and the button, the row as tall as its tallest part.
        val row = rows[0]
        val avatar = row.findViewById<View>(R.id.follow_discovery_list_item_avatar)
        val title = row.findViewById<View>(R.id.follow_discovery_list_item_title)
        val subtitle = row.findViewById<View>(R.id.follow_discovery_list_item_subtitle)
        val button = row.findViewById<View>(R.id.follow_discovery_list_item_follow_button)
        // The texts start 12 pixels right of the avatar, and the button ends at the row's right
        // edge.
        assertEquals(listOf(avatar.right + 12, avatar.right + 12, row.width), listOf(title.left, subtitle.left, button.right))
        assertEquals(row.height, maxOf(avatar.height, title.height + subtitle.height, button.height))
        assertEquals(row.height, subtitle.bottom)
    }
}
