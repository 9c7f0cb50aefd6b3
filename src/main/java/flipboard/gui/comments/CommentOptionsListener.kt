/*
 * Handles a pick from the comment options dialog by matching its index against the slots
 * showCommentOptions assigned. Report goes through SocialActions and clears the comments view's
 * social card id on completion. Remove first asks for confirmation in a second dialog, block calls
 * CommentAdapter.blockUser, and copy puts the comment text on the clipboard.
 */
package flipboard.gui.comments

import android.support.v4.app.DialogFragment

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.dialog.DialogClickAdapter
import flipboard.toolbox.UiUtil
import flipboard.util.SocialActions

internal class CommentOptionsListener(private val adapter: CommentAdapter, private val reportOption: Int, private val holder: CommentHolder, private val activity: FlipboardActivity, private val removeOption: Int, private val blockOption: Int, private val copyOption: Int) : DialogClickAdapter() {

    override fun onItemSelected(dialog: DialogFragment, which: Int) {
        // Slots of options that were not offered hold -1, which a dialog index never equals, so
        // only offered actions can match.
        if (which == reportOption) {
            SocialActions.reportComment(holder.comment, adapter.section, adapter.feedItem, activity.supportFragmentManager, object : SocialActions.SocialActionListener() {
                override fun onComplete() {
                    adapter.commentsView.setSocialCardId(null)
                }
            }, adapter.commentsView)
        } else if (which == removeOption) {
            val builder = DialogBuilder()
            builder.setTitle(R.string.are_you_sure)
            builder.setMessage(R.string.remove_comment_alert_message)
            builder.setPositiveButton(R.string.remove_button)
            builder.setNegativeButton(R.string.cancel_button)
            builder.setListener(object : DialogClickAdapter() {
                // Removal runs only on the positive button; cancel does nothing.
                override fun onPositiveClick(dialog: DialogFragment) {
                    CommentAdapter.removeComment(adapter, activity, holder.comment)
                }
            })
            builder.show(activity.supportFragmentManager, "remove_comment")
        } else if (which == blockOption) {
            CommentAdapter.blockUser(adapter, holder.comment)
        } else if (which == copyOption) {
            UiUtil.copyToClipboard(adapter.commentsView.context, holder.comment.text)
        }
    }

}
