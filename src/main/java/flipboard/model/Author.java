package flipboard.model;

/** Who did something to an item (e.g. liked it): a name and an avatar. */
public class Author {
    public final String userid;
    public final String displayName;
    public final String imageURL;

    public Author(Commentary commentary) {
        userid = commentary.userid;
        displayName = commentary.authorDisplayName;
        imageURL = commentary.authorImage != null ? commentary.authorImage.image : null;
    }
}
