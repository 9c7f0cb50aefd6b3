package flipboard.experiment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The A/B tests (experiments) the server has put this user in: a map of experiment id to the
 * group (variant) the user is in, as the server sends it with the user's info.
 */
public class ExperimentManager {

    private static volatile Map<String, Object> experiments = Collections.emptyMap();

    /** Keeps the experiments the server gave; a null (none sent) keeps the ones before. */
    public static void apply(Map<String, Object> serverExperiments) {
        if (serverExperiments != null) {
            experiments = Collections.unmodifiableMap(new LinkedHashMap<>(serverExperiments));
        }
    }

    /** The experiments as "id:group" joined by commas, e.g. "12:2,40:1"; "" when there are none. */
    public static String getAbTests() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : experiments.entrySet()) {
            Object group = entry.getValue();
            // JSON numbers arrive as doubles: group 2 is written "2", not "2.0"
            if (group instanceof Number && ((Number) group).doubleValue() == ((Number) group).longValue()) {
                group = ((Number) group).longValue();
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(entry.getKey()).append(':').append(group);
        }
        return builder.toString();
    }
}
