/*
 * Robolectric tests that put ContentGuideAdapter and FeedItemAdapter rows into a laid-out
 * RecyclerView on a FlipboardActivity, then check the rows' texts, visibilities, drawables and
 * what a tap on a row does. A third test checks that HeaderViewHolder and SearchResultViewHolder
 * inflate with the header style and find their views. setUp creates the FlipboardManager before
 * the activity is built, and the adapter tests get their row views through show().
 */
package flipboard.gui

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import com.google.gson.Gson
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.model.flapresponse.ContentGuideGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The content guide, feed item, header and search result rows on a screen. */
@RunWith(RobolectricTestRunner::class)
class GuiRowsTest {
    /**
     * Built fresh before each test by setUp, so no test sees rows or started activities left by
     * another.
     */
    private lateinit var activity: FlipboardActivity

    @Before
    fun setUp() {
        // Created before the activity so that FlipboardManager.instance exists; the tests compare
        // fonts against its headerTypeface.
        FlipboardManager.create(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
    }

    /** The adapter's rows in a list on the screen, laid out. */
    private fun show(adapter: RecyclerView.Adapter<*>): List<View> {
        // A RecyclerView creates row views only during layout, so it is measured and laid out by
        // hand here rather than waiting for a frame to be drawn.
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        activity.setContentView(list)
        // Exact 480 x 4000 px is tall enough for every row of these small lists; a shorter list
        // would bind only the rows that fit, and the indexes the tests use would miss rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        // Children are returned in layout order, so index 0 is the first adapter row.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Throws if the row has no view with that id, so callers pick an id the row is known to have.
     */
    private fun View.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()
    private fun View.visibilityOf(id: Int) = findViewById<View>(id).visibility

    @Test
    fun theContentGuideShowsItsGroupsAndOpensARowsSection() {
        // Two groups: the first has a twitter profile, a flipboard source, a magazine, a topic and
        // a profile with no remoteid; the second has no sections at all.
        val groups = Gson().fromJson("""[{"title": "News", "sections": [
            {"remoteid": "twitter/user/nyt", "service": "twitter", "feedType": "profile", "title": "NYT", "description": "All the news"},
            {"remoteid": "flipboard/source/blog", "service": "flipboard", "title": "A blog", "description": "Posts"},
            {"remoteid": "flipboard/magazine/1", "feedType": "magazine", "title": "Daily Edition", "description": "12 stories"},
            {"remoteid": "flipboard/topic/art", "feedType": "topic", "title": "Art"},
            {"feedType": "profile", "title": "Nobody"}]},
            {"title": "Empty", "sections": []}]""", Array<ContentGuideGroup>::class.java).toList()
        // Rows as laid out: 0 "NEWS" header, 1 NYT, 2 A blog, 3 Daily Edition, 4 Nobody, 5 "EMPTY"
        // header.
        val rows = show(ContentGuideAdapter(activity, groups))

        // The topic is left out; the empty group still has its header.
        assertEquals(listOf("NEWS", "NYT", "A blog", "Daily Edition", "Nobody", "EMPTY"),
                rows.map { it.text(if (it.findViewById<View>(R.id.title) != null) R.id.title else R.id.title_text) })
        val header = rows[0].findViewById<FLTextView>(R.id.title)
        assertSame(FlipboardManager.instance.headerTypeface, header.typeface)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.row_header_text_smaller).toFloat(), header.textSize)
        assertEquals("All the news", rows[1].text(R.id.sub_title_text))
        // The twitter section gets the tweet attribution badge, while the flipboard source on the
        // next row gets none.
        assertEquals(View.VISIBLE, rows[1].visibilityOf(R.id.result_icon_badge))
        assertEquals(R.drawable.attribution_badge_tweet,
                shadowOf(rows[1].findViewById<AttributionBadgeView>(R.id.result_icon_badge).drawable).createdFromResId)
        assertEquals(View.GONE, rows[2].visibilityOf(R.id.result_icon_badge))
        // For a magazine the description is shown as its metrics line, and the description and
        // author views are hidden.
        assertEquals("12 stories", rows[3].text(R.id.magazine_metrics))
        assertEquals(listOf(View.GONE, View.GONE), listOf(rows[3].visibilityOf(R.id.desc_text), rows[3].visibilityOf(R.id.author_name)))

        // A tap on a section row opens SectionActivity with the row's remoteid and marks the fast
        // section switcher as where it came from.
        rows[1].performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, started.component!!.className)
        assertEquals("twitter/user/nyt", started.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
        assertEquals("fast_section_switcher", started.getStringExtra(SectionActivity.EXTRA_NAV_FROM))
        // A row without a remote id opens nothing.
        rows[4].performClick()
        // The row for "Nobody" has no remoteid, so no activity is started after its tap.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun feedItemRowsShowImageAndTitleAndHandTapsToTheHandler() {
        // Item "a" has an image and item "b" has none.
        val items = Gson().fromJson("""[{"id": "a", "title": "Pictured", "image": {"image": "http://localhost:1/a.jpg"}},
            {"id": "b", "title": "Plain"}]""", Array<FeedItem>::class.java).toList()
        // Each tap the handler receives is stored with the adapter it came from.
        val taps = mutableListOf<Pair<FeedItem, FeedItemAdapter>>()
        val adapter = FeedItemAdapter(activity, Section(TocSection("flipboard/topic%2Fnews")), items) { item, a -> taps += item to a }
        val rows = show(adapter)
        assertEquals(listOf("Pictured", "Plain"), rows.map { it.text(R.id.title_text) })
        // The result icon is shown only for the item that has an image.
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.visibilityOf(R.id.result_icon) })

        // A row that showed the item without an image, used again for one with an image.
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0) as FeedItemAdapter.FeedItemViewHolder
        // Binding the imageless item first hides the icon; the next bind must make it visible
        // again and give it the light_gray_box drawable, or a reused row would keep a hidden icon.
        adapter.onBindViewHolder(holder, 1)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.icon.visibility)
        assertEquals(R.drawable.light_gray_box, shadowOf(holder.icon.drawable).createdFromResId)

        rows[1].performClick()
        // Exactly one tap is reported, with the item of the tapped row and the adapter itself.
        assertEquals(listOf(items[1] to adapter), taps)
    }

    @Test
    fun headerAndSearchRowsInflateWithTheHeaderStyleAndTheirViews() {
        // Both holders inflate into the same parent and are never attached to it.
        val parent = FrameLayout(activity)
        val header = HeaderViewHolder(parent)
        assertSame(FlipboardManager.instance.headerTypeface, header.title.typeface)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.row_header_text_smaller).toFloat(), header.title.textSize)
        val result = SearchResultViewHolder(parent)
        // Each field must be the very view with that id inside itemView.
        assertSame(result.itemView.findViewById<View>(R.id.result_icon), result.icon)
        assertSame(result.itemView.findViewById<View>(R.id.title_text), result.titleText)
    }
}
