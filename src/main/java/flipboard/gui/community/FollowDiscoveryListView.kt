/*
 * Shows up to five suggested sections as rows under a header, as one feed item. Five row views are
 * created once in onFinishInflate. bind looks up the recommendation list keyed by the section
 * title, fills the rows in order and records in shownCount how many rows got data. onMeasure then
 * hides any row past shownCount or past the height available, and onLayout stacks the header and
 * centers the rows below it. trackVisibility reports shownCount, which counts the rows that got
 * data rather than the rows that fit.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.bindDimen
import butterknife.bindView
import flipboard.app.R
import flipboard.gui.MeasuredContainerView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.prepareForDisplay
import flipboard.toolbox.tracking.ViewTrackable

class FollowDiscoveryListView : MeasuredContainerView, SectionItemView, ViewTrackable {
    private val headerContainerDelegate = bindView<View>(R.id.follow_discovery_list_header)
    private val headerTextViewDelegate = bindView<TextView>(R.id.actionbar_franchise_title)

    /**
     * Holds the rows in display order. bind fills them by this order and onMeasure checks them by
     * the same index.
     */
    private val childViews = mutableListOf<FollowDiscoveryListItemView>()
    private val childViewMarginDelegate = bindDimen(R.dimen.comments_view_margin_half)

    private var currentItem: FeedItem? = null
    private var currentSection: Section? = null
    /**
     * The number of rows given a section by the latest recommendation callback, and 0 before any
     * callback. onMeasure uses it as the cut-off index.
     */
    private var shownCount = 0

    var sectionViewUsageTracker:SectionViewUsageTracker? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.actionbar_franchise_more_text).visibility = View.GONE
        headerTextView.text = context.getString(R.string.follow_discovery_experiment_header_plural)
        headerTextView.visibility = View.VISIBLE
        // Adds a fixed set of rows; onMeasure hides the ones that do not fit.
        for (i in 1..5) {
            val itemView = FollowDiscoveryListItemView(context)
            childViews.add(itemView)
            addView(itemView)
            // Keeps the left and right margins and sets top and bottom to childViewMargin.
            // measureChildWithMargins in onMeasure takes these margins into account.
            val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(layoutParams.leftMargin, childViewMargin,
                    layoutParams.rightMargin, childViewMargin)
            itemView.layoutParams = layoutParams
        }
    }

    /**
     * The rows are filled inside the recommendations callback, not during bind. If the section has
     * no title or the map has no entry for it, the rows and shownCount are left as they were.
     */
    override fun bind(section: Section, item: FeedItem) {
        currentItem = item
        currentSection = section
        section.title?.let {
            FlipboardManager.instance.loadFollowDiscoveryRecommendations { sectionMap ->
                sectionMap[it]?.let { currentSectionList ->
                    shownCount = 0
                    // Walks the prepared list alongside the rows. With 3 entries, rows 0–2 are
                    // filled and shown, rows 3–4 are set to GONE and shownCount becomes 3. Entries
                    // past the fifth are not used.
                    val iterator = currentSectionList.prepareForDisplay().iterator()
                    for (childView in childViews) {
                        if (iterator.hasNext()) {
                            val nextSection = iterator.next()
                            childView.setItem(nextSection)
                            childView.visibility = View.VISIBLE
                            shownCount++
                        } else {
                            childView.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * Both dimensions come straight from the spec sizes. For example, with a height of 420 and 20
     * of padding, 400 is left; a 60 px header leaves 340. With five 100 px rows and shownCount 5,
     * rows 0–2 fit and leave 40, and rows 3 and 4 are hidden.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        var remainingHeight = height - paddingTop - paddingBottom

        measureView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        remainingHeight -= measuredHeightOf(headerContainer)

        // Rows are checked in order, each taking its measured height from what is left. Once a row
        // does not fit it is hidden, but a later, shorter row can still be shown. Rows from
        // shownCount on have no entry and stay hidden.
        for ((index, view) in childViews.withIndex()) {
            measureChildWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0)
            // Shown while checked, so a row that an earlier pass hid counts its full height.
            view.visibility = View.VISIBLE
            val viewHeight = measuredHeightOf(view)
            if (index < shownCount && remainingHeight >= viewHeight) {
                remainingHeight -= viewHeight
            } else {
                view.visibility = View.GONE
            }
        }

        // Reports the full spec height even when the rows use less. onLayout spends the leftover
        // on centering.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = paddingTop
        val leftBound = paddingLeft
        val rightBound = right - left - paddingRight
        y += layoutFromTop(headerContainer, y, leftBound, rightBound, Gravity.CENTER)

        // Centers the rows vertically in the space left below the header.
        val itemTotalHeight = childViews.sumBy { measuredHeightOf(it) }
        val contentHeight = y + itemTotalHeight + paddingBottom
        y += (bottom - top - contentHeight) / 2

        for (view in childViews) {
            // Each call returns the height it used, which moves y down to the next row.
            y += layoutFromTop(view, y, leftBound, rightBound, Gravity.CENTER)
        }
    }

    override fun getItem(): FeedItem? {
        return currentItem
    }

    override fun getView(): View {
        return this
    }

    /**
     * Rows are not exposed as indexed children. Lookups return null, click listeners are ignored
     * and nothing reports as selected or collapsed.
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
        // Reports only while visible and after bind has stored an item.
        if (visible && item != null) {
            sectionViewUsageTracker?.trackItemViewed(currentSection, item, "pageboxList", "recommended_profiles", shownCount)
        }
    }

    private val childViewMargin: Int by childViewMarginDelegate

    private val headerContainer: View by headerContainerDelegate
    private val headerTextView: TextView by headerTextViewDelegate
}
