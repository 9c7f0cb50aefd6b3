package flipboard.model;

import flipboard.gui.comments.CommentAdapter;
import flipboard.model.flapresponse.CommentaryObject;

import java.util.List;

/** The server's answer to a commentary or activity request; handed to the caller as it is. */
public class CommentaryResult {
    public List<Item> items;

    /** The commentary of one item: a thread; its row in a comments list is a header. */
    public static class Item implements CommentaryObject {
        /** The item's id (the oid asked for). */
        public String id;
        public List<Commentary> commentary;
        public int commentCount;
        public int likeCount;
        public int shareCount;
        /** The item the thread is about; null for the item the commentary was asked for. */
        public FeedItem item;

        @Override
        public int getCommentaryType() {
            return CommentAdapter.TYPE_HEADER;
        }

        @Override
        public Item getCommentaryResultItem() {
            return this;
        }

        @Override
        public Commentary getComment() {
            return null;
        }
    }
}
