package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R
import flipboard.gui.comments.CommentAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.flapresponse.CommentaryObject

/** The row that stands for the threads after the first: "N more threads"; a tap shows them all. */
class ThreadOverflowHolder(private val listener: ThreadOverflowListener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val countTextView: TextView by bindView(R.id.thread_overflow_text)

    fun bind(threadCount: Int) {
        countTextView.text = itemView.resources.getQuantityString(R.plurals.more_threads_format, threadCount, threadCount)
        itemView.setOnClickListener { listener.expandThread() }
    }

    interface ThreadOverflowListener {
        fun expandThread()
    }

    /** Adapter entry for the thread overflow row; it carries no thread or comment. */
    class ThreadOverflowObject : CommentaryObject {
        var threadCount = 0

        override fun getCommentaryType() = CommentAdapter.TYPE_THREAD_OVERFLOW

        override fun getCommentaryResultItem(): CommentaryResult.Item? = null

        override fun getComment(): Commentary? = null
    }
}
