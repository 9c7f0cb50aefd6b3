package flipboard.service;

import flipboard.gui.section.SectionItemUtil;
import flipboard.model.FeedItem;

/** Which section cover items a section may show as its cover. */
public class CoverFilter {

    /** A cover is shown as a full image, so only a cover item with an image is accepted. */
    public static boolean accept(FeedItem item) {
        return SectionItemUtil.findImage(item) != null;
    }
}
