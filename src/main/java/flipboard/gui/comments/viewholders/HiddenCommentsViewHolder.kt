/*
 * Binds a list row that shows how many comments are hidden and reports a click on it. The init
 * block binds the views and sets a fixed message, and bind() counts the hidden entries in the
 * item's commentary and shows that number. A click hands those hidden entries and this holder to
 * the listener, if one is set. HiddenCommentsObject wraps a result item as a CommentaryObject of
 * type TYPE_HIDDEN_OVERFLOW, with no single comment.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import butterknife.ButterKnife
import butterknife.bindView

import flipboard.app.R
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.flapresponse.CommentaryObject
import flipboard.gui.comments.CommentAdapter

/**
 * Shows a link to details about comments that are hidden
 */
class HiddenCommentsViewHolder(private val listener: HiddenCommentsListener?,
                               itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        private var overflowLayoutRes = R.layout.commentary_viewholder_comment_overflow
        @JvmStatic
        fun getOverflowLayoutRes(): Int {
            return overflowLayoutRes
        }
    }

    var displayObject: HiddenCommentsObject? = null
    var item: CommentaryResult.Item? = null

    private val displayMessageTextView: TextView by bindView(R.id.global_commentary_remainder_display_message)
    // number of hidden comments
    private val overflowCountTextView: TextView by bindView(R.id.global_commentary_comment_overflow_count)

    init {
        ButterKnife.bind(this, itemView)
        displayMessageTextView.text = itemView.context.resources.getString(R.string.show_hidden_comments)
    }

    fun bind(item: CommentaryResult.Item, displayObject: HiddenCommentsObject) {
        this.item = item
        this.displayObject = displayObject
        val commentary = item.commentary
        // The click handler below captures this list, so a click reports the hidden entries as
        // they were at bind time.
        val hiddenComments = commentary.filter { it.hidden }
        val hiddenCount = hiddenComments.size
        overflowCountTextView.text = hiddenCount.toString()
        // With a null listener the row is still clickable, but a click does nothing.
        itemView.setOnClickListener { v: View? -> listener?.onHiddenCommentsClick(hiddenComments, this) }
    }

    interface HiddenCommentsListener {
        fun onHiddenCommentsClick(comments: List<Commentary>, viewHolder: HiddenCommentsViewHolder)
    }

    class HiddenCommentsObject(commentaryResultItem: CommentaryResult.Item) : CommentaryObject {
        private val item: CommentaryResult.Item = commentaryResultItem

        override fun getCommentaryResultItem(): CommentaryResult.Item? {
            return item
        }

        override fun getCommentaryType(): Int {
            return CommentAdapter.TYPE_HIDDEN_OVERFLOW
        }

        /**
         * The object stands for a group of hidden comments, not for one comment, so there is none
         * to return.
         */
        override fun getComment(): Commentary? {
            return null
        }
    }
}
