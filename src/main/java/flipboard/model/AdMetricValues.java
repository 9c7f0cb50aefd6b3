package flipboard.model;

import java.util.List;

/** URLs to report an ad's events to. */
public class AdMetricValues {
    public List<String> share;
}
