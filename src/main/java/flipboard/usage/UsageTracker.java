package flipboard.usage;

import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks named usage events (unwanted states, timings). The analytics service is not part of
 * this build: this is a plain stand-in that only keeps each tracked event in {@link #tracked},
 * where a test can read it.
 */
public class UsageTracker {

    public static class TrackedEvent {
        public final UsageEvent.EventAction action;
        public final String name;
        public final String logId;
        public final String sectionId;
        public final String partnerId;
        public final String extra1;
        public final String extra2;
        public final long value;

        TrackedEvent(UsageEvent.EventAction action, String name, String logId, String sectionId,
                     String partnerId, String extra1, String extra2, long value) {
            this.action = action;
            this.name = name;
            this.logId = logId;
            this.sectionId = sectionId;
            this.partnerId = partnerId;
            this.extra1 = extra1;
            this.extra2 = extra2;
            this.value = value;
        }
    }

    /** Every tracked event, oldest first. */
    public static final List<TrackedEvent> tracked = Collections.synchronizedList(new ArrayList<TrackedEvent>());

    public static void track(UsageEvent.EventAction action, String name) {
        track(action, name, null, null, null, null, null, 0);
    }

    /**
     * @param logId the server's log id of the response measured
     * @param value the measured value, e.g. a time in milliseconds
     */
    public static void track(UsageEvent.EventAction action, String name, String logId, String sectionId,
                             String partnerId, String extra1, String extra2, long value) {
        tracked.add(new TrackedEvent(action, name, logId, sectionId, partnerId, extra1, extra2, value));
    }
}
