package flipboard.model;

import flipboard.gui.comments.CommentAdapter;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.FlipboardManager;

import java.util.List;

/** A comment or contribution by a user. */
public class Commentary implements CommentaryObject {
    public String userid;
    /** "comment", "like" or "share". */
    public String type;
    public String text;
    public String id;
    public String authorDisplayName;
    public Image authorImage;
    /** Seconds since the epoch. */
    public long dateCreated;
    public String service;
    /** The author's section ("profile") and, for a share, the magazine shared into ("magazine"). */
    public List<FeedSectionLink> sectionLinks;
    /** The user may remove it: the user's own comment, or one on the user's item. */
    public boolean canDelete;
    public boolean hidden;
    /** Shown as a response (the original of a tweet), without voting or reply. */
    public boolean isResponse;
    /** The current user's vote; null when the user has not voted. */
    public CommentVote userVoteState;
    /** The thread it belongs to; set on this device, never sent. */
    public transient CommentaryResult.Item resultItem;

    public enum CommentVote {
        UP, DOWN, NONE
    }

    public boolean isComment() {
        return "comment".equals(type);
    }

    public boolean isLike() {
        return "like".equals(type);
    }

    public boolean isShare() {
        return "share".equals(type);
    }

    /** Others' comments can be blocked and reported, the user's own not. */
    public boolean canBlock() {
        return userid != null && !userid.equals(FlipboardManager.instance.getUser().userId);
    }

    public boolean canReport() {
        return canBlock();
    }

    public FeedSectionLink findAuthorSectionLink() {
        return findSectionLink("profile");
    }

    public FeedSectionLink findMagazineSectionLink() {
        return findSectionLink("magazine");
    }

    private FeedSectionLink findSectionLink(String feedType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (feedType.equals(link.feedType)) {
                    return link;
                }
            }
        }
        return null;
    }

    public CommentVote getCommentVoteState() {
        return userVoteState != null ? userVoteState : CommentVote.NONE;
    }

    @Override
    public int getCommentaryType() {
        return CommentAdapter.TYPE_COMMENT;
    }

    @Override
    public CommentaryResult.Item getCommentaryResultItem() {
        return resultItem;
    }

    @Override
    public Commentary getComment() {
        return this;
    }
}
