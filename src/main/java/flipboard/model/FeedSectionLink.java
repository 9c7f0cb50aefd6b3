/*
 * Links to a section, as comments and items name authors and magazines; equals and hashCode cover
 * all eight fields, so two links match only when every field matches.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/** A link to a section; equal when all its fields are equal. */
public class FeedSectionLink {
    public String remoteid;
    public String title;
    public String image;
    @SerializedName("private")
    public boolean _private;
    public boolean isFollowingAuthor;
    public String userID;
    public String feedType;
    public String service;

    @Override
    public boolean equals(Object o) {
        // The instanceof test also rejects null.
        if (!(o instanceof FeedSectionLink)) {
            return false;
        }
        FeedSectionLink link = (FeedSectionLink) o;
        // Objects.equals counts two null strings as equal, so fields both links lack still match.
        return _private == link._private && isFollowingAuthor == link.isFollowingAuthor
                && Objects.equals(remoteid, link.remoteid) && Objects.equals(title, link.title)
                && Objects.equals(image, link.image) && Objects.equals(userID, link.userID)
                && Objects.equals(feedType, link.feedType) && Objects.equals(service, link.service);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal links hash alike; changing a field changes the
        // hash, so don't change a link kept in a hash set.
        return Objects.hash(remoteid, title, image, _private, isFollowingAuthor, userID, feedType, service);
    }
}
