package flipboard.model;

/** Settings from the server's configuration; the values here apply until the server sends others. */
public class ConfigSetting {
    /** Items asked for when a section fetches its first page. */
    public int FeedFetchInitialItemCount = 30;
    /** Items asked for when a section fetches a further page. */
    public int FeedFetchLoadMoreItemCount = 30;
}
