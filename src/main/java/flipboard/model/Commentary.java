package flipboard.model;

/** A comment or contribution by a user. */
public class Commentary {
    public String userid;
}
