/*
 * Binds the button row under a comment thread. Its label comes from the comment count and the
 * thread's position, and a tap puts the mention edit text into reply mode for the thread's feed
 * item. The nested object carries those values to the adapter. It has the reply-button type and
 * neither a comment nor a result item.
 */
package flipboard.gui.comments.viewholders

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R
import flipboard.gui.FLMentionEditText
import flipboard.gui.comments.CommentAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.flapresponse.CommentaryObject

/** The button under a thread that starts a comment in it (no mention). */
class ReplyToThreadButtonHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val button: TextView by bindView(R.id.reply_to_thread_button)

    fun bind(feedItem: FeedItem?, mentionEditText: FLMentionEditText?, commentCount: Int, isFirstThread: Boolean) {
        // The cases are checked in order, so zero comments wins over being first. Count 0 on the
        // first thread gives first_comment_button, count 3 on the first thread gives
        // add_comment_button, and count 3 on a later thread gives reply_to_thread_button.
        button.text = context.getString(when {
            commentCount == 0 -> R.string.first_comment_button
            isFirstThread -> R.string.add_comment_button
            else -> R.string.reply_to_thread_button
        })
        // The whole row takes the tap, not only the text. With no edit text, neither call runs,
        // and a null feedItem is passed on as it is.
        itemView.setOnClickListener {
            mentionEditText?.startReply()
            mentionEditText?.itemReplyingTo = feedItem
        }
    }

    /** Adapter entry for the reply button of the thread about [feedItem]. */
    class ReplyToThreadButtonObject(val feedItem: FeedItem?, val commentCount: Int, val isFirstThread: Boolean) : CommentaryObject {
        override fun getCommentaryType() = CommentAdapter.TYPE_REPLY_BUTTON

        override fun getCommentaryResultItem(): CommentaryResult.Item? = null

        override fun getComment(): Commentary? = null
    }
}
