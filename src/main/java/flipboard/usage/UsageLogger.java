package flipboard.usage;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Makes and logs the usage events of the app's screens. The analytics service is not part of this
 * build: this is a plain stand-in. Events made with {@link #createEvent} land in
 * UsageEvent.submitted when submitted; pagebox follows are kept in {@link #pageboxFollows}, where a
 * test can read them.
 */
public class UsageLogger {

    /** A follow from a pagebox (a box of recommended sections in a feed). */
    public static class PageboxFollow {
        public final String sectionId;
        public final String pageboxType;
        public final String subtype;
        public final int count;

        PageboxFollow(String sectionId, String pageboxType, String subtype, int count) {
            this.sectionId = sectionId;
            this.pageboxType = pageboxType;
            this.subtype = subtype;
            this.count = count;
        }
    }

    /** Every logged pagebox follow, oldest first. */
    public static final List<PageboxFollow> pageboxFollows = Collections.synchronizedList(new ArrayList<PageboxFollow>());

    /**
     * An event about the item (may be null) in the section (may be null), with their ids and where
     * the user came from (may be null); the caller adds its data and submits it.
     */
    public static UsageEvent createEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action,
                                         Section section, FeedItem item, String navFrom) {
        UsageEvent event = UsageEvent.create(action, category);
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid);
        }
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_id, item.getId());
        }
        if (navFrom != null) {
            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        }
        return event;
    }

    /**
     * Logs a follow from the pagebox shown in the section sectionId.
     *
     * @param pageboxType the pagebox's layout, e.g. "pageboxGrid"
     * @param subtype     what the pagebox offers, e.g. "recommended_profiles"
     * @param count       how many sections were followed
     */
    public static void trackPageboxFollow(String sectionId, String pageboxType, String subtype, int count) {
        pageboxFollows.add(new PageboxFollow(sectionId, pageboxType, subtype, count));
    }
}
