/*
 * Binds the list row that offers to load more comments and shows how many are not loaded yet.
 * Binding null hides the whole row. Otherwise, bind() counts the loaded entries that are visible
 * comments and subtracts that from the item's total comment count. A click passes this holder to
 * the listener. ShowMoreCommentaryObject wraps a result item as a CommentaryObject of type
 * TYPE_COMMENT_OVERFLOW, with no single comment.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.flapresponse.CommentaryObject
import flipboard.service.FlipboardManager
import flipboard.gui.comments.CommentAdapter

class ShowMoreViewHolder(private var listener: OnShowMoreClickListener?,
                         itemView: View) : RecyclerView.ViewHolder(itemView) {
    var item: CommentaryResult.Item? = null
    private val remainderDisplay: TextView by bindView(R.id.global_commentary_comment_overflow_count)
    /**
     * This is public so that code outside the holder can reach it; nothing in this class changes
     * it.
     */
    val progressBar: ProgressBar by bindView(R.id.global_commentary_show_more_progress_bar)

    fun bind(item: CommentaryResult.Item?) {
        this.item = item
        when (item) {
            // A null item hides the row instead of showing a count.
            null -> itemView.visibility = View.GONE
            else -> {
                itemView.visibility = View.VISIBLE
                val commentary = item.commentary
                if (commentary != null) {
                    // Counts only entries that are comments, not hidden, and from users the
                    // current user has not blocked.
                    val comments: List<Commentary> = commentary.filter {
                        // This asks the current user about each author, so the count can change
                        // when the user blocks someone.
                        it.isComment && !it.hidden && !FlipboardManager.instance.getUser().isBlocked(it.userid)
                    }
                    // For example, a commentCount of 12 with 5 visible loaded comments shows 7.
                    val countNotFetched = item.commentCount - comments.size
                    remainderDisplay.text = countNotFetched.toString()
                    itemView.setOnClickListener {
                        // The holder itself is passed on, so the listener can read item and
                        // progressBar from it.
                        listener?.onShowMoreClick(this)
                    }
                }
            }
        }
    }

    interface OnShowMoreClickListener {
        fun onShowMoreClick(viewHolder: ShowMoreViewHolder)
    }

    class ShowMoreCommentaryObject(commentaryResultItem: CommentaryResult.Item) : CommentaryObject {
        private var item: CommentaryResult.Item = commentaryResultItem

        override fun getCommentaryResultItem(): CommentaryResult.Item? {
            return item
        }

        override fun getCommentaryType(): Int {
            return CommentAdapter.TYPE_COMMENT_OVERFLOW
        }

        override fun getComment(): Commentary? {
            return null
        }
    }
}
