package flipboard.model;

/** One category of a search answer; handed to the caller as it is. */
public class SearchResultCategory {
}
