package flipboard.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reports ad events (impressions, shares) to the ad metric urls the server gave. The ad service
 * is not part of this build: this is a plain stand-in that only keeps each report in
 * {@link #reports}, where a test can read it.
 */
public class AdReporter {

    public static class Report {
        public final List<String> urls;
        public final Object detail;
        public final boolean flag;

        Report(List<String> urls, Object detail, boolean flag) {
            this.urls = urls;
            this.detail = detail;
            this.flag = flag;
        }
    }

    /** Every report, oldest first. */
    public static final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());

    /** detail and flag are kept as given; no caller here tells what they mean. */
    public static void report(List<String> urls, Object detail, boolean flag) {
        reports.add(new Report(urls, detail, flag));
    }
}
