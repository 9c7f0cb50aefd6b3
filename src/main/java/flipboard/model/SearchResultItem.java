package flipboard.model;

/** A section found by a search; items without a category are not shown. */
public class SearchResultItem {
    public String remoteid;
    public String title;
    public String imageURL;
    public String service;
    public String category;
    /** For a mention of a user: the text searched for and the user's id. */
    public String searchTerm;
    public String userid;
}
