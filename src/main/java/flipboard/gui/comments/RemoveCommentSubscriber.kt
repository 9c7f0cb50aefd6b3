/*
 * Reacts to a comment removal request. On error it shows a short toast naming the remove action.
 * On completion it drops the comment's row from the adapter and sets the comments view's social
 * card id back to the adapter's value.
 */
package flipboard.gui.comments

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Commentary
import flipboard.model.FlapObjectResult
import flipboard.toolbox.rx.FlapSubscriber
import flipboard.toolbox.StringFormatUtil

internal class RemoveCommentSubscriber(private val adapter: CommentAdapter,
                                       private val activity: FlipboardActivity, private val commentary: Commentary) : FlapSubscriber<FlapObjectResult<Map<String, Any>>>() {

    override fun onError(e: Throwable) {

        val errorFormat = activity.getString(R.string.social_error_short_title_format)
        val actionLabel = activity.getString(R.string.remove_button)
        activity.toastHelper.showError(StringFormatUtil.format(errorFormat, actionLabel))
    }

    override fun onCompleted() {
        // Looks the row up by the comment's current index, so the position is correct even after
        // earlier inserts or removals.
        val pos = adapter.displayItems.indexOf(commentary)
        adapter.displayItems.removeAt(pos)
        adapter.notifyItemRemoved(pos)
        adapter.commentsView.setSocialCardId(adapter.socialCardId)

    }
}
