package flipboard.service;

import flipboard.model.FeedItem;

/** Receives one section's part of a feed fetch, in order: onStart, onItem for each item, onEnd; or onError. */
public interface SectionFetchListener {
    /** The section's meta item starts its stream; isLoadMore tells a later page from a first page. */
    void onStart(FeedItem meta, boolean isLoadMore);

    void onItem(FeedItem item);

    /** The section's end-of-stream meta item. */
    void onEnd(FeedItem meta);

    void onError(Throwable t);
}
