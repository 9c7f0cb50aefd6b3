package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/** A view that shows one item of a section's feed, bound by the feed's adapter. */
interface SectionItemView {
    fun bind(section: Section, item: FeedItem)

    fun getItem(): FeedItem?

    fun getView(): View

    /** The child that shows the item's index-th sub item, if the view has such children. */
    fun findChildViewAt(index: Int): View?

    fun setChildClickListener(index: Int, listener: View.OnClickListener)

    fun isChildSelected(index: Int): Boolean

    /** Whether the view shows the item folded away. */
    fun isCollapsed(): Boolean
}
