/*
 * Connects a CommentHeaderHolder to its inflated layout. The constructor looks up the five header
 * views by id, each of which must exist with the expected type, and copies four strings from
 * resources into the holder. unbind nulls the view fields and can run only once.
 */
package flipboard.gui.comments;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;

public class CommentHeaderHolder_ViewBinding implements Unbinder {
  private CommentHeaderHolder target;

  public CommentHeaderHolder_ViewBinding(CommentHeaderHolder target, View source) {
    this.target = target;

    target.avatarView = Utils.findRequiredViewAsType(source, R.id.comments_header_user_avatar, "field 'avatarView'", FLMediaView.class);
    target.badgeView = Utils.findRequiredViewAsType(source, R.id.comments_header_badge, "field 'badgeView'", AttributionBadgeView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.comments_header_description, "field 'title'", TextView.class);
    target.caption = Utils.findRequiredViewAsType(source, R.id.comments_header_caption, "field 'caption'", TextView.class);
    target.socialStats = Utils.findRequiredViewAsType(source, R.id.comments_header_social_stats, "field 'socialStats'", FLTextView.class);

    // The strings are read through the source view's context, so they follow that context's
    // configuration.
    Resources res = source.getContext().getResources();
    target.separator = res.getString(R.string.attribution_inline_activity_separator);
    target.likedButtonString = res.getString(R.string.item_was_liked_state);
    target.likeButtonString = res.getString(R.string.like_button);
    target.retweetButtonString = res.getString(R.string.social_button_retweet);
  }

  @Override
  public void unbind() {
    CommentHeaderHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail the check above with
    // IllegalStateException.
    this.target = null;

    target.avatarView = null;
    target.badgeView = null;
    target.title = null;
    target.caption = null;
    target.socialStats = null;
  }
}
