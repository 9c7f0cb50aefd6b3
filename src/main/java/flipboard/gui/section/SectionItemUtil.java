package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.model.Image;

public class SectionItemUtil {

    /**
     * The image a card shows for the item: its own image, else that of its primary item (a
     * group's first child), else that of the item the primary item in the end refers to (an
     * activity's original). Null when none of them has one.
     */
    public static Image findImage(FeedItem item) {
        FeedItem primary = item.getPrimaryItem();
        String url = item.imageUrl != null ? item.imageUrl
                : primary.imageUrl != null ? primary.imageUrl
                : primary.findOriginal().imageUrl;
        if (url == null) {
            return null;
        }
        Image image = new Image();
        image.image = url;
        return image;
    }
}
