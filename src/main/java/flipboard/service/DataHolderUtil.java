package flipboard.service;

import flipboard.model.FeedItem;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds the items the sections have been given, by id, for the whole process, so an item can be
 * found by id when its section is not at hand. Items are held weakly: an entry goes when nothing
 * else uses its item (the key is the item's own id string).
 */
public class DataHolderUtil {

    private static final Map<String, WeakReference<FeedItem>> items = new WeakHashMap<>();

    /** Releases the item to the holder: from now on itemById finds it (the latest item per id). */
    public static void release(FeedItem item) {
        if (item.id != null) {
            synchronized (items) {
                // removed first, so the entry's key is this item's id and lives as long as it
                items.remove(item.id);
                items.put(item.id, new WeakReference<>(item));
            }
        }
    }

    public static FeedItem itemById(String id) {
        synchronized (items) {
            WeakReference<FeedItem> ref = items.get(id);
            return ref != null ? ref.get() : null;
        }
    }
}
