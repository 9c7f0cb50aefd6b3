package flipboard.gui

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.activities.ToastHelper
import flipboard.app.R
import flipboard.gui.comments.CommentAdapter
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActions
import rx.Subscription

/**
 * The comments on an item: its comment threads (CommentAdapter) over a field to write a comment
 * or a reply in, and its send button. [setItem] shows an item's comments; [setSocialCardId] loads
 * them again.
 */
class CommentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val recyclerView: RecyclerView
    val mentionEditText: FLMentionEditText
    var adapter: CommentAdapter? = null
        private set
    private var section: Section? = null
    private lateinit var item: FeedItem
    private var socialCardId: String? = null
    private var itemChanges: Subscription? = null

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.comments_view, this)
        recyclerView = findViewById(R.id.comments_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        mentionEditText = findViewById(R.id.comments_edit_text)
        findViewById<View>(R.id.comments_send).setOnClickListener { send() }
    }

    /** Shows the comments on the item (seen in the section). */
    fun setItem(section: Section?, item: FeedItem, socialCardId: String?) {
        this.section = section
        this.item = item
        setSocialCardId(socialCardId)
    }

    /** Keeps the id of the social card shown, and loads the item's comments again. */
    fun setSocialCardId(socialCardId: String?) {
        this.socialCardId = socialCardId
        val manager = FlipboardManager.instance
        manager.fetchCommentary(manager.user, listOf(item.id), object : FlapClient.CommentaryCallback {
            override fun onSuccess(result: CommentaryResult) {
                manager.scheduleInMainThread { show(result.items.orEmpty()) }
            }

            override fun onError(message: String?) {
                manager.scheduleInMainThread { ToastHelper(context).showError(message.orEmpty()) }
            }
        })
    }

    private fun show(items: List<CommentaryResult.Item>) {
        // The first thread's counts are the item's.
        items.firstOrNull()?.let { item.commentary = it }
        val adapter = adapter
        if (adapter == null) {
            this.adapter = CommentAdapter(this, context, section, item, items, mentionEditText, socialCardId)
            recyclerView.adapter = this.adapter
        } else {
            adapter.items = items
            adapter.socialCardId = socialCardId
            adapter.buildItems()
            adapter.notifyDataSetChanged()
            adapter.headerHolder?.refresh()
        }
    }

    /** Posts the text as a comment on the item, or as a reply in the thread of the item replied to; then loads the comments anew. */
    private fun send() {
        val text = mentionEditText.text.toString().trim()
        if (text.isEmpty()) {
            return
        }
        val target = mentionEditText.itemReplyingTo ?: item
        FlipboardManager.instance.shareWithComment(target.id, text, Section.DEFAULT_SERVICE, null, null, section, object : FlapClient.ActionCallback {
            override fun onSuccess(response: Map<String, Any>) {
                FlipboardManager.instance.scheduleInMainThread {
                    mentionEditText.text.clear()
                    mentionEditText.itemReplyingTo = null
                    setSocialCardId(socialCardId)
                }
            }

            override fun onError(message: String?) {
                FlipboardManager.instance.scheduleInMainThread { ToastHelper(context).showError(message.orEmpty()) }
            }

            override fun onError(service: String?, message: String?) {
                onError(message)
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A like, share or vote taken back shows in the rows of the item and its threads.
        itemChanges = SocialActions.itemChanges.events().subscribe { changed ->
            val adapter = adapter
            if (adapter != null && (changed === item || adapter.items.any { it.item === changed })) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDetachedFromWindow() {
        itemChanges?.unsubscribe()
        super.onDetachedFromWindow()
    }
}
