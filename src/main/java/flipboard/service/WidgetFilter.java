package flipboard.service;

import flipboard.model.FeedItem;

/** Which feed items the home-screen widget may show. */
public class WidgetFilter {

    /**
     * A story the widget can show and open: an item with an id and a title that is not a sidebar
     * item or a section cover.
     */
    public static boolean isEligible(FeedItem item) {
        return item.getId() != null && item.getTitle() != null && !item.isSidebar() && !item.isSectionCover();
    }
}
