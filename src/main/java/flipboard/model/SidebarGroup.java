package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** A group of items shown beside a section's feed, refilled by the stream's "group" items. */
public class SidebarGroup {
    public String groupId;
    public String impressionValue;
    public List<FeedItem> items = new ArrayList<>();

    /** Starts a new list, so a reader of the old one is not disturbed. */
    public void clearItems() {
        items = new ArrayList<>();
    }

    public void addItems(List<FeedItem> newItems) {
        if (newItems != null) {
            items.addAll(newItems);
        }
    }
}
