package flipboard.model;

import java.util.List;

/** The server's answer to a commentary or activity request; handed to the caller as it is. */
public class CommentaryResult {
    public List<Item> items;

    /** The commentary of one item. */
    public static class Item {
        /** The item's id (the oid asked for). */
        public String id;
        public List<Commentary> commentary;
        public int commentCount;
    }
}
