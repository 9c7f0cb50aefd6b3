package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Tracks what the user sees of a section's feed, for usage analytics. The analytics service is not
 * part of this build: this is a plain stand-in that keeps each view reported in [itemsViewed],
 * where a test can read it.
 */
class SectionViewUsageTracker {

    /** An item seen in a section's feed: shown as [type] ([subtype]) with [count] entries. */
    class ItemViewed(val sectionId: String?, val itemId: String?, val type: String, val subtype: String, val count: Int)

    /** Every view reported, oldest first. */
    val itemsViewed = mutableListOf<ItemViewed>()

    fun trackItemViewed(section: Section?, item: FeedItem, type: String, subtype: String, count: Int) {
        itemsViewed += ItemViewed(section?.tocSection?.remoteid, item.id, type, subtype, count)
    }
}
