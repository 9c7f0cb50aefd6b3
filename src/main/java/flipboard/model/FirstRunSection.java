package flipboard.model;

/** A section offered on first run. */
public class FirstRunSection {
    public String remoteid;
    public String imageURL;
    public String feedType;
}
