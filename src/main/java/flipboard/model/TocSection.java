/*
 * Describes a section kept on this device: Gson maps the public fields to and from JSON, while the
 * constructors and setters let code build one by remote id and fill it in.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

/** A section's descriptor as kept on this device (stored as JSON in the sections table). */
public class TocSection {
    public String remoteid;
    public String boardId;
    public String service;
    public String title;
    public String sectionTitle;
    public String description;
    public String imageUrl;
    public String feedType;
    public String userid;
    public String prominenceOverrideType;
    /**
     * Read from the JSON key "private"; set_private writes it.
     */
    @SerializedName("private")
    public boolean _private;
    public boolean isFollowingAuthor;
    public boolean isBlockingAuthor;

    /**
     * Gson can use this constructor, which leaves every field null or false until the JSON is
     * read.
     */
    public TocSection() {
    }

    /**
     * Sets only remoteid; every other field stays null or false until a setter fills it.
     */
    public TocSection(String remoteid) {
        this.remoteid = remoteid;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    /**
     * The underscore name follows the field, since private cannot be a Java name.
     */
    public void set_private(boolean isPrivate) {
        _private = isPrivate;
    }

    public void setFollowingAuthor(boolean following) {
        isFollowingAuthor = following;
    }

    public void setBlockingAuthor(boolean blocking) {
        isBlockingAuthor = blocking;
    }
}
