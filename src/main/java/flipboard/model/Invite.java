package flipboard.model;

/** An invitation to contribute to a magazine, carried by a feed's opening meta item. */
public class Invite {
    public String inviteToken;
    public String magazineTarget;
}
