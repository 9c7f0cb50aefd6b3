/*
 * Shows one suggested section card under a header, as one feed item. bind looks up the
 * recommendation list keyed by the section title and shows its first entry in the card. When the
 * followDiscoveryReplaceOnFollow flag is on, each follow in the card logs a pagebox follow and
 * rebinds the card with the next entry from the same iterator. onMeasure gives the card the space
 * under the header, onLayout stacks the two, and trackVisibility always reports a count of 1.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import butterknife.bindView
import flipboard.config.FeatureFlags
import flipboard.app.R
import flipboard.usage.UsageLogger
import flipboard.gui.FLTextView
import flipboard.gui.MeasuredContainerView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.SectionItemView
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.prepareForDisplay
import flipboard.toolbox.setTextOrGone
import flipboard.toolbox.tracking.ViewTrackable

class FollowDiscoveryOneUpView : MeasuredContainerView, SectionItemView, ViewTrackable {
    private val headerContainerDelegate = bindView<View>(R.id.follow_discovery_one_up_header)
    private val headerTextViewDelegate = bindView<FLTextView>(R.id.actionbar_franchise_title)

    private val childViewDelegate = bindView<FollowDiscoveryGridItemView>(R.id.follow_discovery_one_up_display_item)

    private var currentItem: FeedItem? = null
    private var currentSection: Section? = null
    /**
     * The prepared list from the latest recommendation callback. The iterator in bind walks this
     * list, and an empty list is the starting value.
     */
    private var sections: List<ConfigSection> = listOf()

    var sectionViewUsageTracker:SectionViewUsageTracker? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The header text is set once at inflation, not on each bind.
        headerTextView.setTextOrGone(context.getString(R.string.follow_discovery_experiment_header_singular))
        findViewById<View>(R.id.actionbar_franchise_more_text).visibility = View.GONE
    }

    override fun bind(section: Section, item: FeedItem) {
        currentItem = item
        currentSection = section
        section.title?.let {
            // The card is bound inside the callback. If the section has no title or the map has no
            // entry for it, the card keeps its earlier content.
            FlipboardManager.instance.loadFollowDiscoveryRecommendations { sectionMap ->
                sectionMap[it]?.let { currentSectionList ->
                    sections = currentSectionList.prepareForDisplay()
                    val iterator = sections.iterator()
                    // Returns null once the list runs out, so each ?.let after it does nothing at
                    // the end.
                    fun nextSection() = if (iterator.hasNext()) iterator.next() else null

                    nextSection()?.let {
                        childView.bind(it, FollowDiscoveryGridItemView.GridItemStyle.ONE_UP)
                        // The flag is read when bind runs. With it off, this bind assigns no
                        // onFollow handler.
                        if (FeatureFlags.followDiscoveryReplaceOnFollow) {
                            // After a follow, the next suggestion replaces the shown one.
                            childView.onFollow = {
                                UsageLogger.trackPageboxFollow(section.tocSection.remoteid,
                                        "pageboxSingle", "recommended_profiles", 1)
                                // This advances the same iterator used for the first card. When it
                                // runs out, the last card stays.
                                nextSection()?.let {
                                    childView.bind(it, FollowDiscoveryGridItemView.GridItemStyle.ONE_UP)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        measureView(headerContainer, widthMeasureSpec, heightMeasureSpec)

        // The header height is passed as used height, so the card is limited to the spec height
        // minus the padding, its margins and the header. For example, 600 minus an 80 px header
        // leaves at most 520 before padding and margins.
        measureChildWithMargins(childView, widthMeasureSpec, 0, heightMeasureSpec, measuredHeightOf(headerContainer))

        // Reports the full spec size even when the card is shorter.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = paddingTop
        val leftBound = paddingLeft
        val rightBound = right - left - paddingRight
        y += layoutFromTop(headerContainer, y, leftBound, rightBound, Gravity.CENTER)
        // The card is placed directly below the header. The height it returns is not needed, since
        // nothing follows it.
        layoutFromTop(childView, y, leftBound, rightBound, Gravity.CENTER)
    }

    override fun getItem(): FeedItem? {
        return currentItem
    }

    override fun getView(): View {
        return this
    }

    /**
     * The card is not exposed as an indexed child. Lookups return null, click listeners are
     * ignored and nothing reports as selected or collapsed.
     */
    override fun findChildViewAt(index: Int): View? {
        return null
    }

    override fun setChildClickListener(index: Int, listener: View.OnClickListener) { }

    override fun isChildSelected(index: Int): Boolean {
        return false
    }

    override fun isCollapsed(): Boolean {
        return false
    }

    override fun trackVisibility(visible: Boolean) {
        val item = currentItem
        // Reports only while visible and after bind has stored an item, always with a count of 1
        // because only one card is shown.
        if (visible && item != null) {
            sectionViewUsageTracker?.trackItemViewed(currentSection, item, "pageboxSingle", "recommended_profiles", 1)
        }
    }

    private val headerContainer: View by headerContainerDelegate
    private val headerTextView: FLTextView by headerTextViewDelegate

    private val childView: FollowDiscoveryGridItemView by childViewDelegate
}
