package flipboard.model;

import java.util.Objects;

/** A magazine, as a section link names it: equal when the remote id is. */
public class Magazine {
    public final String remoteid;
    public final String title;
    public final String imageURL;
    /** The link it was made from, to open the magazine with; may be null. */
    public final FeedSectionLink sectionLink;

    public Magazine(FeedSectionLink link) {
        sectionLink = link;
        remoteid = link != null ? link.remoteid : null;
        title = link != null ? link.title : null;
        imageURL = link != null ? link.image : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Magazine && Objects.equals(remoteid, ((Magazine) o).remoteid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(remoteid);
    }
}
