package flipboard.service;

import flipboard.model.FeedItem;

import java.util.ArrayList;
import java.util.List;

/** The urls to fetch ahead so an item can be shown without a network. */
public class OfflineUrls {

    /**
     * The urls the item's card needs: its image, its author's image and those of its children.
     * With full, also the articles (source urls). Each url once, in that order.
     */
    public static List<String> urlsFor(FeedItem item, boolean full) {
        List<String> urls = new ArrayList<>();
        collect(item, full, urls);
        return urls;
    }

    private static void collect(FeedItem item, boolean full, List<String> urls) {
        add(urls, item.imageUrl);
        if (item.authorImage != null) {
            add(urls, item.authorImage.image);
        }
        if (full) {
            add(urls, item.sourceURL);
        }
        if (item.items != null) {
            for (FeedItem child : item.items) {
                if (child != null) {
                    collect(child, full, urls);
                }
            }
        }
    }

    private static void add(List<String> urls, String url) {
        if (url != null && !urls.contains(url)) {
            urls.add(url);
        }
    }
}
