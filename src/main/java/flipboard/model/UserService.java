package flipboard.model;

/** A service account of the user. */
public class UserService {
    public String service;
    public String profileImageUrl;
    public FeedSectionLink profileSection;
}
