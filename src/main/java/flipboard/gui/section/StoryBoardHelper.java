package flipboard.gui.section;

import flipboard.model.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class StoryBoardHelper {

    /**
     * Readies a story board (a group shown as a story board) for display: a child without a type
     * cannot be shown (abbreviated items are swapped back only at the top level of a feed), so it
     * is left out. The children must not be null.
     */
    public static void prepare(FeedItem storyBoard) {
        List<FeedItem> shown = new ArrayList<>(storyBoard.items.size());
        for (FeedItem child : storyBoard.items) {
            if (child.type != null) {
                shown.add(child);
            }
        }
        storyBoard.items = shown;
    }
}
