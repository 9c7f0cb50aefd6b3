package flipboard.model;

/** A comment or contribution by a user. */
public class Commentary {
    public String userid;
    /** "comment", "like" or "share". */
    public String type;
    public String text;
}
