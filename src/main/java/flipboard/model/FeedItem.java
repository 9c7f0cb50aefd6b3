package flipboard.model;

import android.text.Html;

import flipboard.json.JsonMapper;

import java.util.List;

/*
 * One entry of a feed stream (updateFeed answers a stream of these, one JSON object after the
 * other). JSON keys, all optional:
 *
 *   type            "post", "status", "album", "group", "activity", "sectionCover", "sidebar",
 *                   "meta", "userMetadata"; no type (just "id" and "sectionID") marks an
 *                   abbreviated item: the server's copy equals one the client sent;
 *                   "video" (sourceURL: the video), "pageboxList", "pageboxSingle", "pageboxGrid"
 *                   (a card of follow recommendations)
 *   id, sectionID   item id; remote id of the section the item belongs to
 *   title, service, feedType, sourceURL, imageUrl, text, excerptText, authorUsername,
 *   authorImage     {Image}
 *   authorDisplayName, partnerID
 *   image           {Image} the item's image with its size (original_width)
 *   nsfw            nonzero for an item not safe for work
 *   referredByItems [FeedItem] the items (e.g. shares) that referred the user to this one
 *   items           [FeedItem] children of a "group" or "album"
 *   groupType       "storyboard" for a group shown as a story board
 *   refersTo        FeedItem the item refers to (an "activity" refers to the item acted on)
 *   similarItems    [FeedItem]
 *   nextPageKey     on the last item of a page when there is a next page; sent back as pageKey
 *   socialId, itemActivityId, adMetricValues {AdMetricValues}
 *
 * "meta" items open a section's stream (EOS false) and close it (EOS true):
 *   section         {FeedSection} on the opening item
 *   invite          {Invite} on the opening item
 *   action          "resetUser" (opening item), "relogin" or "refresh" (closing item)
 *   EOS             true on the closing item
 *   noItemsText, neverLoadMore, time (server time in ms) on the closing item
 * "userMetadata" items (not tied to a section):
 *   user            {UserInfo}: stateRevisions{user}, myServices, myReadLaterServices, userid,
 *                   experiments
 * "sidebar" items, told apart by sidebarType:
 *   "sidebar"       groups [SidebarGroup], profileSectionLink {FeedSectionLink}
 *   "group"         groupId, items, impressionValue: refills the sidebar group with that id
 *   "EOS"           ends the sidebar data
 *
 * Final, so Kotlin's List<FeedItem> properties reach Java as List<FeedItem>, not
 * List<? extends FeedItem>.
 */
public final class FeedItem {
    public String type;
    public String id;
    public String sectionID;
    public String title;
    public String service;
    public String feedType;
    public String sourceURL;
    public String imageUrl;
    public String text;
    public String excerptText;
    public String authorUsername;
    public Image authorImage;
    public String authorDisplayName;
    public String partnerID;
    public Image image;
    public int nsfw;
    public List<FeedItem> referredByItems;
    public List<FeedItem> items;
    public String groupType;
    public FeedItem refersTo;
    public List<FeedItem> similarItems;
    public String nextPageKey;
    public String socialId;
    public String itemActivityId;
    public AdMetricValues adMetricValues;
    /** The author's user id; the time it was posted (seconds since the epoch). */
    public String userid;
    public long dateCreated;
    public List<FeedSectionLink> sectionLinks;
    public boolean canReply;
    /** Whether the user likes it. */
    public boolean liked;
    /** Its likes, shares and comments as last fetched; kept on this device, never sent. */
    private transient CommentaryResult.Item commentary;

    public FeedSection section;
    public Invite invite;
    public String action;
    public boolean EOS;
    public String noItemsText;
    public boolean neverLoadMore;
    public long time;

    public UserInfo user;

    public String sidebarType;
    public List<SidebarGroup> groups;
    public FeedSectionLink profileSectionLink;
    public String groupId;
    public String impressionValue;

    /** Computed on this device, never sent or stored. */
    public transient List<String> urlsToPrepareForMinimalOffline;
    private transient String plainText;
    private transient String strippedExcerptText;

    public boolean isType(String t) {
        return t.equals(type);
    }

    public boolean isGroup() {
        return isType("group");
    }

    public boolean isAlbum() {
        return isType("album");
    }

    public boolean isSidebar() {
        return isType("sidebar");
    }

    public boolean isSectionCover() {
        return isType("sectionCover");
    }

    public boolean isActivityItem() {
        return isType("activity");
    }

    public boolean isStoryBoard() {
        return isGroup() && "storyboard".equals(groupType);
    }

    /** The item a card shows: a group's first child, otherwise the item itself. */
    public FeedItem getPrimaryItem() {
        if (isGroup() && items != null && !items.isEmpty() && items.get(0) != null) {
            return items.get(0).getPrimaryItem();
        }
        return this;
    }

    /** The end of the refersTo chain: the item this one (in the end) refers to, or itself. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        while (original.refersTo != null) {
            original = original.refersTo;
        }
        return original;
    }

    /** The text without markup, computed once. */
    public String getPlainText() {
        if (plainText == null && text != null) {
            plainText = stripMarkup(text);
        }
        return plainText;
    }

    /** The excerpt without markup, computed once. */
    public String getStrippedExcerptText() {
        if (strippedExcerptText == null && excerptText != null) {
            strippedExcerptText = stripMarkup(excerptText);
        }
        return strippedExcerptText;
    }

    @SuppressWarnings("deprecation")
    private static String stripMarkup(String html) {
        return Html.fromHtml(html).toString().trim();
    }

    /**
     * A hash of the item's content (its JSON form): sent with the id so the server can answer with
     * an abbreviated item when its copy is unchanged.
     */
    public int getHashCode() {
        return JsonMapper.toJson(this).hashCode();
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getSectionID() {
        return sectionID;
    }

    public String getTitle() {
        return title;
    }

    public String getService() {
        return service;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getExcerptText() {
        return excerptText;
    }

    public void setExcerptText(String excerptText) {
        this.excerptText = excerptText;
        strippedExcerptText = null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public String getPartnerID() {
        return partnerID;
    }

    /** The item's image with its size, or null. */
    public Image getAvailableImage() {
        return image;
    }

    public int getNsfw() {
        return nsfw;
    }

    public List<FeedItem> getReferredByItems() {
        return referredByItems;
    }

    public String getUserid() {
        return userid;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public String getText() {
        return text;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    /** Its counts of likes, shares and comments: empty until set. */
    public CommentaryResult.Item getCommentary() {
        if (commentary == null) {
            commentary = new CommentaryResult.Item();
        }
        return commentary;
    }

    public void setCommentary(CommentaryResult.Item commentary) {
        this.commentary = commentary;
    }

    /** A tweet: its original (what it refers to) is shown as a response to it. */
    public boolean isAttributionTweet() {
        return "twitter".equals(service);
    }

    /** A retweet, whose text is the original's ("RT @author: ..."). */
    public boolean isRetweetText() {
        return text != null && text.startsWith("RT @");
    }

    public String getSocialId() {
        return socialId;
    }

    public String getItemActivityId() {
        return itemActivityId;
    }

    public AdMetricValues getAdMetricValues() {
        return adMetricValues;
    }

    public FeedSection getSection() {
        return section;
    }

    public Invite getInvite() {
        return invite;
    }

    public String getAction() {
        return action;
    }

    public boolean getEOS() {
        return EOS;
    }

    public long getTime() {
        return time;
    }

    public UserInfo getUser() {
        return user;
    }

    public String getSidebarType() {
        return sidebarType;
    }

    public void setUrlsToPrepareForMinimalOffline(List<String> urls) {
        urlsToPrepareForMinimalOffline = urls;
    }

    @Override
    public String toString() {
        return "FeedItem[type=" + type + ", id=" + id + ", sectionID=" + sectionID + "]";
    }
}
