/*
 * Fills the header row of a comment list with a feed item's author avatar, linked title, linkified
 * caption, a stats line and a tweet badge. bind takes the section and item and reads the counts
 * from the item's commentary. bindCommentary swaps in the item and counts carried by a commentary
 * result, leaving the section, badge and liked flag alone. Both go through the same private
 * binders and bindSocialStats, and refresh re-runs bindSocialStats later from the stored item. The
 * retweet span reads the section field when tapped, so it sees whatever bind last stored.
 */
package flipboard.gui.comments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.AvatarLoader;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.UiUtil;
import flipboard.util.DateUtil;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;
import flipboard.util.TextSpans;

/**
 * ViewHolder for the header of a comments list, showing the item's author, caption and social stats.
 */

public class CommentHeaderHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.comments_header_social_stats) FLTextView socialStats;
    @BindView(R.id.comments_header_user_avatar) FLMediaView avatarView;
    @BindView(R.id.comments_header_description) TextView title;
    @BindView(R.id.comments_header_caption) TextView caption;
    @BindView(R.id.comments_header_badge) AttributionBadgeView badgeView;

    /**
     * These strings are filled from resources by the binding class. The separator goes before each
     * count and action that follows the timestamp.
     */
    @BindString(R.string.attribution_inline_activity_separator) String separator;
    @BindString(R.string.item_was_liked_state) String likedButtonString;
    @BindString(R.string.like_button) String likeButtonString;
    @BindString(R.string.social_button_retweet) String retweetButtonString;

    /**
     * liked starts from the item's state in bind and is flipped on each like tap. The like label
     * is chosen from item.isLiked() when the line is built, not from this flag.
     */
    private boolean liked;
    private LikeListener likeListener;
    /**
     * Resolved from the view's context in the constructor and used for resources, image loading
     * and the like callback. The cast throws if the activity found is of another type.
     */
    private FlipboardActivity activity;
    private FeedItem item;
    private Section section;

    /**
     * Called after a like tap has flipped liked. It receives the holder's activity, not the item.
     */
    public interface LikeListener {
        void onLike(FlipboardActivity activity);
    }

    public CommentHeaderHolder(LikeListener likeListener, View itemView) {
        super(itemView);
        this.likeListener = likeListener;
        // ButterKnife.bind fills the view fields, so it must run before socialStats is used below.
        ButterKnife.bind(this, itemView);
        // The retweet and like actions in the stats are links, tapped like the title's.
        socialStats.setMovementMethod(LinkMovementMethod.getInstance());

        activity = (FlipboardActivity) UiUtil.findActivity(itemView.getContext());
    }

    /**
     * Resets liked from the item, then fills every part from feedItem. feedItem and its commentary
     * must be non-null, since the commentary's counts are read directly.
     */
    public final void bind(Section section, FeedItem feedItem) {
        this.section = section;
        this.item = feedItem;

        liked = feedItem.isLiked();
        bindAvatar(feedItem);
        bindTitle(feedItem);
        bindCaption(feedItem);
        bindSocialStats(feedItem, feedItem.getCommentary().likeCount,
                                feedItem.getCommentary().shareCount,
                                feedItem.getCommentary().commentCount);

        // Only a service of exactly "twitter" shows the tweet badge. Any other value, null
        // included, hides it, which also clears a badge left on a recycled row.
        if ("twitter".equals(feedItem.getService())) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setAttribution(AttributionBadgeView.AttributionType.TWEET);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * A null commentary or null result item leaves the header as it was. Otherwise the stored item
     * is replaced, so a later refresh reads the new item's commentary.
     */
    public final void bindCommentary(CommentaryObject commentary) {
        if (commentary != null) {
            CommentaryResult.Item resultItem = commentary.getCommentaryResultItem();
            if (resultItem != null) {
                this.item = resultItem.item;

                bindAvatar(this.item);
                bindTitle(this.item);
                bindCaption(this.item);
                bindSocialStats(this.item, resultItem.likeCount, resultItem.shareCount, resultItem.commentCount);
            }
        }
    }

    private void bindAvatar(FeedItem item) {
        // The placeholder is built from the author's display name at size 40. It shows while the
        // image loads, and it is used alone when there is no smallest URL.
        Drawable placeholderDrawable = AvatarLoader.createPlaceholder(activity, item.getAuthorDisplayName(), 40);

        if (item.getAuthorImage() != null && item.getAuthorImage().getSmallestAvailableUrl() != null) {
            ImageLoader.with(activity)
                    .load(item.getAuthorImage().getSmallestAvailableUrl())
                    .fit().placeholder(placeholderDrawable).into(avatarView);
        } else {
            avatarView.setDrawable(placeholderDrawable);
        }
    }

    private void bindTitle(FeedItem item) {
        title.setText(AvatarLoader.formatTitle(activity, item));
        // formatTitle's text may hold clickable spans, and the link movement method lets taps
        // reach them.
        title.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindCaption(FeedItem item) {
        // A null item or empty text hides the caption, so a reused row shows no stale caption.
        if (item == null || TextUtils.isEmpty(item.getText())) {
            caption.setVisibility(View.GONE);
        } else {
            caption.setVisibility(View.VISIBLE);
            CharSequence text = TextSpans.linkify(item.getText(),
                    item.getSectionLinks(),
                    null,
                    null,
                    "socialCard");
            caption.setText(text);
        }
    }

    /**
     * Rebuilds the whole line on each call, in this order: an optional timestamp, then a separator
     * and a count phrase for each positive count, then the retweet and like actions for twitter
     * items. The counts come in as arguments so that bind, bindCommentary and refresh can each
     * pass their own source. A null item hides the line.
     */
    final void bindSocialStats(FeedItem item, int likeCount, int shareCount, int commentCount) {
        if (item == null) {
            socialStats.setVisibility(View.GONE);
            return;
        } else {
            socialStats.setVisibility(View.VISIBLE);
        }

        SpannableStringBuilder text = new SpannableStringBuilder();

        if (item.getDateCreated() > 0) {
            // dateCreated is treated as seconds. Multiplying by 1000L works in long arithmetic, so
            // 1500000000 becomes 1500000000000 ms with no int overflow. A zero or negative date
            // adds no timestamp.
            CharSequence timestamp = DateUtil.formatTimestamp(itemView.getContext(), item.getDateCreated() * 1000L, true);
            text.append(timestamp);
        }

        if (likeCount > 0) {
            text.append(separator);
            // formatCount is given a singular and a plural format resource for the like count. A
            // zero or negative count adds nothing.
            text.append(AvatarLoader.formatCount(activity.getResources(), likeCount, R.string.liked_this_inline_n_person_format, R.string.liked_this_inline_n_people_format));
        }

        if (shareCount > 0) {
            text.append(separator);
            text.append(AvatarLoader.formatCount(activity.getResources(), shareCount, R.string.reflip_single_inline_format, R.string.reflips_multiple_inline_format));
        }

        if (commentCount > 0) {
            text.append(separator);
            text.append(AvatarLoader.formatCount(activity.getResources(), commentCount, R.string.comment_single_inline_format, R.string.comments_multiple_inline_format));
        }

        if ("twitter".equals(item.getService())) {
            text.append(separator);

            // The whole retweet label is one clickable span. A tap reshares this item in the
            // current section, using the tapped view's context as the activity.
            SpannableString retweet = new SpannableString(retweetButtonString);
            ClickableSpan retweetSpan = new ClickableSpan() {
                @Override
                public final void onClick(View widget) {
                    SocialActions.reshare((FlipboardActivity) widget.getContext(), section, item, "social_card");
                }
                @Override
                public final void updateDrawState(TextPaint ds) {
                    // Skip the color styling that would happen for regular links
                    ds.setUnderlineText(false);
                    ds.linkColor = Color.BLACK;
                }
            };
            // The span covers 0 to length, so every character of the label is clickable.
            retweet.setSpan(retweetSpan, 0, retweet.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            text.append(retweet);

            text.append(separator);

            // The label reflects the item's like state when the line was built. It does not change
            // on a tap until the line is rebuilt, for example by refresh.
            SpannableString like = new SpannableString(item.isLiked() ? likedButtonString : likeButtonString);
            ClickableSpan likeSpan = new ClickableSpan() {
                @Override
                public final void onClick(View widget) {
                    liked = !liked;
                    likeListener.onLike(activity);
                }
                @Override
                public final void updateDrawState(TextPaint ds) {
                    // Skip the color styling that would happen for regular links
                    ds.setUnderlineText(false);
                    ds.linkColor = Color.BLACK;
                }
            };
            like.setSpan(likeSpan, 0, like.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            text.append(like);
        }

        // Setting new text replaces the old spans, so every rebuild installs fresh click handlers.
        socialStats.setText(text);

    }

    /**
     * This runs later on the main thread, reading the counts at that moment. item must
     * already be set by bind or bindCommentary, because getCommentary() is dereferenced before
     * bindSocialStats checks for null.
     */
    public final void refresh() {
        // The runnable reads the item field when it runs, so a bind or bindCommentary in between
        // changes which item's counts are shown.
        FlipboardManager.postDelayed(0, new Runnable() {
            @Override
            public void run() {
                bindSocialStats(item,
                        item.getCommentary().likeCount,
                        item.getCommentary().shareCount,
                        item.getCommentary().commentCount);
            }
        });
    }
}
