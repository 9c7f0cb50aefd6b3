/*
 * Shows a feed item as a header above a two-by-two grid of follow recommendations for the
 * section's title. bind loads recommendations asynchronously and fills four
 * FollowDiscoveryGridItemView cells from one list, hiding any cell left without an entry; with
 * followDiscoveryReplaceOnFollow set, a follow in a cell logs usage and refills that cell from the
 * same list. onMeasure gives each cell half the padded width and half the height left under the
 * header. onLayout puts the first two cells under the header and the last two against the bottom
 * edge.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import butterknife.bindView
import butterknife.bindViews
import flipboard.app.R
import flipboard.config.FeatureFlags
import flipboard.gui.FLTextView
import flipboard.gui.MeasuredContainerView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.SectionItemView
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.prepareForDisplay
import flipboard.toolbox.tracking.ViewTrackable
import flipboard.usage.UsageLogger

class FollowDiscoveryFourUpView : MeasuredContainerView, SectionItemView, ViewTrackable {
    /**
     * Set by bind; read by getItem and trackVisibility, so both return or log nothing until bind
     * has run.
     */
    private var item: FeedItem? = null
    private var section: Section? = null

    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * Prepared recommendation list from the latest load; it stays empty until the load callback
     * runs.
     */
    private var sections: List<ConfigSection> = emptyList()

    private val headerContainer: View by bindView(R.id.follow_discovery_four_up_header)
    private val headerTextView: FLTextView by bindView(R.id.actionbar_franchise_title)
    private val childViews: List<FollowDiscoveryGridItemView> by bindViews(
            R.id.follow_discovery_four_up_display_item1,
            R.id.follow_discovery_four_up_display_item2,
            R.id.follow_discovery_four_up_display_item3,
            R.id.follow_discovery_four_up_display_item4)

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The header always uses the plural string and hides the "more" text, since the grid shows
        // several recommendations.
        headerTextView.text = context.getString(R.string.follow_discovery_experiment_header_plural)
        headerTextView.visibility = View.VISIBLE
        findViewById<View>(R.id.actionbar_franchise_more_text).visibility = View.GONE
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        val franchise = section.title
        // A section without a title loads nothing, so the cells keep whatever they showed before.
        if (franchise != null) {
            FlipboardManager.instance.loadFollowDiscoveryRecommendations({ sectionMap ->
                val recommendations = sectionMap[franchise]
                recommendations?.run {
                    // If the map has no entry for this title, the run block is skipped and the
                    // grid is left unchanged.
                    sections = recommendations.prepareForDisplay()
                    // This one iterator is shared by all four cells and their follow callbacks.
                    // The first four entries fill the grid, and each later follow takes the next
                    // unused entry.
                    val iterator = sections.iterator()
                    // Returns null once the list is used up, which the callers below treat as
                    // "nothing to show".
                    fun next() = if (iterator.hasNext()) iterator.next() else null
                    childViews.forEach {
                        // Every cell is made visible first, so a cell hidden by an earlier bind
                        // can show again. With three recommendations, cells 1 to 3 are bound and
                        // cell 4 is set to GONE.
                        it.visibility = View.VISIBLE
                        val configSection = next()
                        configSection?.run {
                            it.bind(configSection, FollowDiscoveryGridItemView.GridItemStyle.FOUR_UP)
                            // With the flag off, onFollow is not assigned here, so each cell keeps
                            // the onFollow it already had. If next() returns null after a follow,
                            // the cell goes on showing the entry just followed.
                            if (FeatureFlags.followDiscoveryReplaceOnFollow) {
                                // After a follow, the cell shows the next recommendation
                                it.onFollow = {
                                    UsageLogger.trackPageboxFollow(section.tocSection.remoteid, "pageboxGrid", "recommended_profiles", 1)
                                    next()?.let { next ->
                                        it.bind(next, FollowDiscoveryGridItemView.GridItemStyle.FOUR_UP)
                                    }
                                }
                            }
                        } ?: run { it.visibility = View.GONE }
                    }
                }
            })
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val parentWidth = View.MeasureSpec.getSize(widthSpec)
        val parentHeight = View.MeasureSpec.getSize(heightSpec)
        val contentHeight = parentHeight - (paddingTop + paddingBottom)

        // The header is measured with the full specs first, because its height decides what is
        // left for the cells.
        measureView(headerContainer, widthSpec, heightSpec)

        // Example: height 800, no padding, header 100, so remainingHeight is 700 and each cell is
        // 350 tall. A width of 1000 with 20 padding on each side gives cells 480 wide.
        val remainingHeight = contentHeight - measuredHeightOf(headerContainer)

        val childWidthSpec = View.MeasureSpec.makeMeasureSpec(((parentWidth - (paddingLeft + paddingRight)) / 2), View.MeasureSpec.EXACTLY)
        val childHeightSpec = View.MeasureSpec.makeMeasureSpec(remainingHeight / 2, View.MeasureSpec.EXACTLY)
        childViews.forEach { measureView(it, childWidthSpec, childHeightSpec) }

        // Reports the spec sizes whatever their mode, so the parent must pass definite sizes.
        setMeasuredDimension(parentWidth, parentHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var offset = paddingTop
        val xStart = paddingLeft
        val xEnd = r - l - paddingRight
        val bottom = b - t - paddingBottom
        // layoutFromTop returns the height it used, which moves offset below the header.
        offset += layoutFromTop(headerContainer, offset, xStart, xEnd, Gravity.CENTER)

        // Even indexes sit on the left and odd ones on the right. Cells 0 and 1 stack under the
        // header, and cells 2 and 3 align to the bottom edge, so any spare height falls between
        // the two rows.
        childViews.forEachIndexed { i, v ->
            val gravity = if (i % 2 == 0) Gravity.LEFT else Gravity.RIGHT
            when {
                i < 2 -> layoutFromTop(v, offset, xStart, xEnd, gravity)
                else -> layoutFromBottom(v, bottom, xStart, xEnd, gravity)
            }
        }
    }

    override fun getItem(): FeedItem? = item
    override fun getView(): View = this
    /**
     * The grid exposes no indexed children, so these lookups return null or false and the click
     * setter does nothing.
     */
    override fun findChildViewAt(index: Int): View? = null
    override fun setChildClickListener(index: Int, listener: View.OnClickListener) {}
    override fun isChildSelected(index: Int): Boolean = false
    override fun isCollapsed(): Boolean = false

    override fun trackVisibility(visible: Boolean) {
        val item = item
        // Nothing is logged when the view is hidden or before an item is bound.
        if (visible && item != null) {
            sectionViewUsageTracker?.trackItemViewed(section, item, "pageboxGrid", "recommended_profiles", 4)}
    }
}
