package flipboard.model;

/** A service account of the user. */
public class UserService {
    public String service;
    /** The user's name at the service. */
    public String name;
    public String profileImageUrl;
    public FeedSectionLink profileSection;
}
