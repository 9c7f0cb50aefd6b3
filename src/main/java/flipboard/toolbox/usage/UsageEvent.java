package flipboard.toolbox.usage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A usage (analytics) event. The analytics service is not part of this build: this is a plain
 * stand-in, and submit() only keeps the event in {@link #submitted}, where a test can read it.
 */
public class UsageEvent {

    public enum EventAction {
        social_card_view, vote_comment, show_hidden_comment,
        unwanted, timing, receive_contributor_invite, tap
    }

    public enum EventCategory {
        item, social,
        general, widget
    }

    public enum CommonEventData {
        section_id, magazine_id, item_id, nav_from, type, method, item_partner_id, url
    }

    /** Every submitted event, oldest first. */
    public static final List<UsageEvent> submitted = Collections.synchronizedList(new ArrayList<UsageEvent>());

    public final EventAction action;
    public final EventCategory category;
    public final Map<CommonEventData, Object> data = new EnumMap<>(CommonEventData.class);

    private UsageEvent(EventAction action, EventCategory category) {
        this.action = action;
        this.category = category;
    }

    public static UsageEvent create(EventAction action, EventCategory category) {
        return new UsageEvent(action, category);
    }

    public UsageEvent set(CommonEventData key, Object value) {
        data.put(key, value);
        return this;
    }

    /** Data that no common key names, e.g. "number_items". */
    public final Map<String, Object> values = new HashMap<>();

    public UsageEvent set(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public void submit() {
        submitted.add(this);
    }
}
