package flipboard.model;

import java.util.List;

/** The server's answer to a lists request; handed to the caller as it is. */
public class SectionListResult {
    public List<SectionListItem> items;
    /** The key of the next page, or null on the last page. */
    public String pageKey;
}
