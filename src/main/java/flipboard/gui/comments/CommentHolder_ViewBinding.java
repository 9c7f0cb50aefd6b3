/*
 * Connects a CommentHolder to its layout and click handling. Each view field is looked up by id
 * and must exist with the expected type. The avatar and name route taps to onAvatarClick, and the
 * upvote and downvote buttons route them to upVoteComment and downVoteComment. These listeners are
 * ButterKnife's DebouncingOnClickListener, which ignores a tap arriving while a previous one is
 * still being handled. Colors, one pixel size and five strings are read through the layout's
 * context into the holder. unbind nulls the view fields, removes the four listeners, and can run
 * only once.
 */
package flipboard.gui.comments;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLChameleonToggleButton;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;

public class CommentHolder_ViewBinding implements Unbinder {
  private CommentHolder target;

  /**
   * The four clickable views are kept here so unbind can remove their listeners after the holder's
   * own fields are nulled.
   */
  private View avatarClickable;

  private View usernameClickable;

  private View upvoteButton;

  private View downvoteButton;

  public CommentHolder_ViewBinding(final CommentHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredView and castView are used separately because the same view also gets a
    // listener. The description string names both the field and the method, for the error raised
    // when the view is missing.
    view = Utils.findRequiredView(source, R.id.comment_avatar, "field 'avatarImageView' and method 'onAvatarClick'");
    target.avatarImageView = Utils.castView(view, R.id.comment_avatar, "field 'avatarImageView'", ImageView.class);
    avatarClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // This calls the final constructor parameter, not the field, so the listener keeps
        // reaching the holder after unbind clears this.target. Removing the listener in unbind
        // stops that.
        target.onAvatarClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_name, "field 'usernameTextView' and method 'onAvatarClick'");
    target.usernameTextView = Utils.castView(view, R.id.comment_name, "field 'usernameTextView'", TextView.class);
    usernameClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAvatarClick();
      }
    });
    target.commentBodyTextView = Utils.findRequiredViewAsType(source, R.id.comment_body, "field 'commentBodyTextView'", TextView.class);
    target.commentActionsTextView = Utils.findRequiredViewAsType(source, R.id.comment_stats, "field 'commentActionsTextView'", TextView.class);
    target.timestampTextView = Utils.findRequiredViewAsType(source, R.id.comment_timestamp, "field 'timestampTextView'", TextView.class);
    target.commentResponseHeader = Utils.findRequiredViewAsType(source, R.id.comment_response_header, "field 'commentResponseHeader'", FLTextView.class);
    view = Utils.findRequiredView(source, R.id.comment_upvote, "field 'upvoteToggle' and method 'upVoteComment'");
    target.upvoteToggle = Utils.castView(view, R.id.comment_upvote, "field 'upvoteToggle'", FLChameleonToggleButton.class);
    upvoteButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.upVoteComment();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_downvote, "field 'downvoteToggle' and method 'downVoteComment'");
    target.downvoteToggle = Utils.castView(view, R.id.comment_downvote, "field 'downvoteToggle'", FLChameleonToggleButton.class);
    downvoteButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.downVoteComment();
      }
    });
    target.serviceIconView = Utils.findRequiredViewAsType(source, R.id.comment_service_icon, "field 'serviceIconView'", FLMediaView.class);

    Context context = source.getContext();
    Resources res = context.getResources();
    // Colors are resolved through ContextCompat against the layout's context.
    target.commentTextColorBlack = ContextCompat.getColor(context, R.color.text_black);
    target.commentDefaultBackgroundColor = ContextCompat.getColor(context, R.color.lightgray_background);
    target.overflowColor = ContextCompat.getColor(context, R.color.topic_tag_border);
    // getDimensionPixelSize converts the dimension to whole pixels.
    target.avatarSize = res.getDimensionPixelSize(R.dimen.content_drawer_notification_avatar);
    target.replyString = res.getString(R.string.reply_button);
    target.separator = res.getString(R.string.list_tags_separator);
    target.moreString = res.getString(R.string.more_button);
    target.upvotedLabel = res.getString(R.string.upvoted_label);
    target.downvotedLabel = res.getString(R.string.downvoted_label);
  }

  @Override
  public void unbind() {
    CommentHolder target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarImageView = null;
    target.usernameTextView = null;
    target.commentBodyTextView = null;
    target.commentActionsTextView = null;
    target.timestampTextView = null;
    target.upvoteToggle = null;
    target.downvoteToggle = null;
    target.serviceIconView = null;
    target.commentResponseHeader = null;

    // Each saved view has its listener removed and is then dropped, so the binding keeps no
    // reference to the layout.
    avatarClickable.setOnClickListener(null);
    avatarClickable = null;
    usernameClickable.setOnClickListener(null);
    usernameClickable = null;
    upvoteButton.setOnClickListener(null);
    upvoteButton = null;
    downvoteButton.setOnClickListener(null);
    downvoteButton = null;
  }
}
