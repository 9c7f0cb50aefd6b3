package flipboard.model.flapresponse;

import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;

/**
 * A row of a comments list (CommentAdapter): a thread (its header), a comment, or a row the list
 * adds (show more, hidden comments, ...), told apart by its type, one of CommentAdapter's TYPE_*.
 */
public interface CommentaryObject {
    int getCommentaryType();

    /** The thread the row belongs to, or null. */
    CommentaryResult.Item getCommentaryResultItem();

    /** The comment the row shows, or null. */
    Commentary getComment();
}
