/*
 * Fills one comment row from a CommentaryObject: author name and avatar, linkified body, relative
 * timestamp, an optional service icon, a line of reply, more and vote actions, vote toggles, and a
 * dimmed look for hidden comments. bind stores the comment and context, which click handlers and
 * span drawing read later. The vote handlers update the toggles and the action line immediately,
 * then report the new vote to the VoteListener. The reply editor and more handler are supplied by
 * setters and checked for null at tap time, so they can be set before or after bind.
 */
package flipboard.gui.comments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.app.R;
import flipboard.gui.FLChameleonToggleButton;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AvatarLoader;
import flipboard.model.Commentary;
import flipboard.model.Commentary.CommentVote;
import flipboard.model.FeedSectionLink;
import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.util.DateUtil;
import flipboard.util.ImageLoader;
import flipboard.util.SectionOpener;
import flipboard.util.TextSpans;

/**
 * RecyclerView holder for a {@code CommentaryObject} which wraps a flipboard.model.Commentary & CommentaryResultItem
 */
public class CommentHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.comment_avatar) ImageView avatarImageView;
    @BindView(R.id.comment_name) TextView usernameTextView;
    @BindView(R.id.comment_body) TextView commentBodyTextView;
    @BindView(R.id.comment_stats) TextView commentActionsTextView;
    @BindView(R.id.comment_timestamp) TextView timestampTextView;
    @BindView(R.id.comment_upvote) FLChameleonToggleButton upvoteToggle;
    @BindView(R.id.comment_downvote) FLChameleonToggleButton downvoteToggle;
    @BindView(R.id.comment_service_icon) FLMediaView serviceIconView;
    @BindView(R.id.comment_response_header) FLTextView commentResponseHeader;

    @BindString(R.string.reply_button) String replyString;
    @BindString(R.string.upvoted_label) String upvotedLabel;
    @BindString(R.string.downvoted_label) String downvotedLabel;
    @BindString(R.string.list_tags_separator) String separator;
    @BindString(R.string.more_button) String moreString;

    @BindColor(R.color.text_black) int commentTextColorBlack;
    @BindColor(R.color.lightgray_background) int commentDefaultBackgroundColor;
    @BindColor(R.color.topic_tag_border) int overflowColor;

    @BindDimen(R.dimen.content_drawer_notification_avatar) int avatarSize;

    /**
     * Set by bind and possibly null, in which case bind leaves the views untouched. onAvatarClick
     * checks for null, while the vote handlers pass the value on as it is.
     */
    Commentary comment;
    FLMentionEditText mentionEditText;
    View.OnClickListener moreClickListener;

    private final VoteListener voteListener;
    /**
     * Assigned in bind only when the comment is non-null. The action spans read it each time they
     * draw their color.
     */
    Context context;

    /**
     * The action names passed are upvote, cancel_upvote, downvote or cancel_downvote.
     */
    public interface VoteListener {
        void onVote(Commentary comment, CommentVote vote, String voteAction);
    }

    /**
     * Construct a new CommentHolder
     *
     * @param voteListener callback when upvote/downvote is clicked. callback params include the (down/up)voted comment and the new CommentVote
     * @param itemView used to parse the layout via {@code ButterKnife.bind(this, itemView)}
     */
    public CommentHolder(VoteListener voteListener, View itemView) {
        super(itemView);
        this.voteListener = voteListener;
        ButterKnife.bind(this, itemView);
    }

    @OnClick({R.id.comment_avatar, R.id.comment_name})
    public void onAvatarClick() {
        // Taps on the avatar or name do nothing until a comment with an author section link is
        // bound.
        if (comment != null && comment.findAuthorSectionLink() != null) {
            SectionOpener.openSection(itemView.getContext(), new Section(comment.findAuthorSectionLink()), "social_card");
        }
    }

    /**
     * commentaryObject must be non-null, since getComment() is called on it before any check.
     */
    public final void bind(CommentaryObject commentaryObject) {
        this.comment = commentaryObject.getComment();

        if (comment != null) {
            context = itemView.getContext();
            usernameTextView.setText(comment.authorDisplayName);

            Drawable placeholder = AvatarLoader.createPlaceholder(context, comment.authorDisplayName, avatarSize);
            // The image is cleared before loading so the previous author's avatar is not left in
            // place when this row is reused.
            avatarImageView.setImageDrawable(null);
            if (comment.authorImage != null && !TextUtils.isEmpty(comment.authorImage.getImage())) {
                ImageLoader.with(context).asBitmap()
                        .load(comment.authorImage.getImage())
                        .placeholder(placeholder)
                        .into(avatarImageView);
            } else {
                avatarImageView.setImageDrawable(placeholder);
            }

            // The body's section links are tagged "sectionLink" and drawn in black.
            commentBodyTextView.setText(TextSpans.linkify(comment.text, comment.sectionLinks, null, null, "sectionLink", Color.BLACK, null));

            // Long press is enabled only if the comment can be deleted, reported or blocked.
            itemView.setLongClickable(comment.canDelete || comment.canReport() || comment.canBlock());

            // dateCreated is in seconds. The long multiply gives milliseconds, for example
            // 1500000000 becomes 1500000000000.
            CharSequence timestamp = DateUtil.formatTimestamp(context, comment.dateCreated * 1000L, true);
            timestampTextView.setText(timestamp);

            // A null service or "flipboard" hides the icon. For any other service,
            // findConfigService(...) must return non-null.
            boolean showServiceIcon = comment.service != null && !"flipboard".equals(comment.service);
            if (showServiceIcon) {
                String serviceIconUrl = FlipboardManager.findConfigService(comment.service).getIcon();
                ImageLoader.with(context).load(serviceIconUrl).into(serviceIconView);
            }
            serviceIconView.setVisibility(showServiceIcon ? View.VISIBLE : View.GONE);

            commentActionsTextView.setText(buildActions());
            TextSpans.makeLinksClickable(commentActionsTextView);

            // Dim hidden comments
            boolean isHidden = comment.hidden;
            // Alpha is set both ways, 0.4 for hidden and 1.0 for others, so a row reused from a
            // hidden comment is undimmed.
            avatarImageView.setAlpha(isHidden ? 0.4f : 1.0f);
            timestampTextView.setAlpha(isHidden ? 0.4f : 1.0f);
            usernameTextView.setAlpha(isHidden ? 0.4f : 1.0f);
            commentBodyTextView.setAlpha(isHidden ? 0.4f : 1.0f);

            // Both toggles are set from the stored vote, so at most one is checked. The action
            // line is then rebuilt with the matching vote label.
            CommentVote voteState = comment.getCommentVoteState();
            upvoteToggle.setChecked(voteState == CommentVote.UP);
            downvoteToggle.setChecked(voteState == CommentVote.DOWN);
            commentActionsTextView.setText(buildVoteLabel(voteState));

            // Responses show the response header and hide both vote toggles; all other comments
            // get the reverse.
            commentResponseHeader.setVisibility(comment.isResponse ? View.VISIBLE : View.GONE);
            upvoteToggle.setVisibility(comment.isResponse ? View.GONE : View.VISIBLE);
            downvoteToggle.setVisibility(comment.isResponse ? View.GONE : View.VISIBLE);

        }
    }

    public final void setMoreClickListener(View.OnClickListener listener) {
        this.moreClickListener = listener;
    }

    public final void setMentionEditText(FLMentionEditText mentionEditText) {
        this.mentionEditText = mentionEditText;
    }

    @OnClick(R.id.comment_upvote)
    public void upVoteComment() {
        // The opposite toggle is cleared first, so up and down are never both checked. checked is
        // the inverse of the state read here, so with up already checked a tap unchecks it and
        // reports NONE with cancel_upvote.
        downvoteToggle.setChecked(false);
        boolean checked = !upvoteToggle.isChecked();
        upvoteToggle.setChecked(checked);
        CommentVote newState = checked ? CommentVote.UP : CommentVote.NONE;
        commentActionsTextView.setText(buildVoteLabel(newState));
        voteListener.onVote(comment, newState, checked ? "upvote" : "cancel_upvote");
    }

    @OnClick(R.id.comment_downvote)
    public void downVoteComment() {
        // This mirrors upVoteComment: with down unchecked, a tap checks it and reports DOWN with
        // downvote.
        upvoteToggle.setChecked(false);
        boolean checked = !downvoteToggle.isChecked();
        downvoteToggle.setChecked(checked);
        CommentVote newState = checked ? CommentVote.DOWN : CommentVote.NONE;
        commentActionsTextView.setText(buildVoteLabel(newState));
        voteListener.onVote(comment, newState, checked ? "downvote" : "cancel_downvote");
    }

    /**
     * Returns a new builder on every call, holding reply, a separator and more for ordinary
     * comments, or only more for responses.
     */
    private SpannableStringBuilder buildActions() {
        SpannableStringBuilder contentBuilder = new SpannableStringBuilder();

        if (!comment.isResponse) {
            contentBuilder = TextSpans.appendClickable(contentBuilder, replyString, new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The reply tap does nothing until setMentionEditText has supplied an editor.
                    // Once it has, comment.resultItem must be non-null. An author without a
                    // section link is mentioned without a user id.
                    if (mentionEditText != null) {
                        mentionEditText.startReply();
                        mentionEditText.setItemReplyingTo(comment.resultItem.item);
                        FeedSectionLink authorLink = comment.findAuthorSectionLink();
                        String userID = authorLink != null ? authorLink.userID : null;
                        String authorDisplayName = comment.authorDisplayName;
                        SearchResultItem mention = new SearchResultItem();
                        mention.searchTerm = authorDisplayName;
                        mention.title = authorDisplayName;
                        mention.userid = userID;
                        mentionEditText.addMention(mention, authorDisplayName);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    // The gray is resolved from the context stored by bind each time the span
                    // draws.
                    ds.setColor(ContextCompat.getColor(context, R.color.gray_medium));
                }
            });
            contentBuilder.append(separator);
        }

        contentBuilder = TextSpans.appendClickable(contentBuilder, moreString, new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // A tap before setMoreClickListener does nothing. The listener receives the tapped
                // text view.
                if (moreClickListener != null) {
                    moreClickListener.onClick(view);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(context, R.color.gray_medium));
            }
        });

        return contentBuilder;
    }

    /**
     * For NONE this returns only the actions. For UP it gives reply, separator, more, separator
     * and the upvoted label, which uses the shared link span from FlipboardManager.
     */
    private SpannableStringBuilder buildVoteLabel(CommentVote voteState) {
        SpannableStringBuilder actionsBuilder = buildActions();

        if (voteState != CommentVote.NONE) {
            actionsBuilder.append(separator);

            String voteString = voteState == CommentVote.UP ? upvotedLabel : downvotedLabel;
            actionsBuilder = TextSpans.appendClickable(actionsBuilder, voteString, FlipboardManager.instance.getLinkSpan());
        }
        return actionsBuilder;
    }
}
