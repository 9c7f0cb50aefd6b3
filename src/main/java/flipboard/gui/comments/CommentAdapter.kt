/*
 * Builds the flat row list for a comments screen and feeds it to a RecyclerView. buildItems walks
 * the threads in items and appends rows to displayItems: each thread's result object, its visible
 * comments, and marker rows for show more, hidden comments, reply, thread overflow and related
 * magazines. getItemViewType and onBindViewHolder then read that list by position, and position 0
 * is always drawn as the header. Taps on marker rows come back through the listener interfaces.
 * These update expandedThreads, expandedHiddenThreads or a thread's commentary, then rebuild or
 * splice displayItems and notify the view. The companion's removeComment, blockUser and
 * showCommentOptions run comment actions against the API and refresh the comments view when done.
 */
package flipboard.gui.comments

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.comments.viewholders.RelatedMagazinesHolder
import flipboard.gui.comments.viewholders.ReplyToThreadButtonHolder
import flipboard.gui.comments.viewholders.ThreadOverflowHolder
import flipboard.gui.comments.viewholders.HiddenCommentsViewHolder
import flipboard.gui.comments.viewholders.ShowMoreViewHolder
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.flapresponse.CommentaryObject
import flipboard.service.Section
import flipboard.service.ApiManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.rx.FlapSubscriber
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.StringFormatUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import flipboard.util.ProgressUtil
import flipboard.toolbox.UiUtil
import flipboard.usage.UsageLogger

import java.util.ArrayList

/**
 * items holds one CommentaryResult.Item per thread. items[0] is treated as the primary thread for
 * the header likes, the related magazines and the comment-count check. The adapter passes itself
 * as the listener to its header, comment, overflow and hidden-comment holders.
 */
class CommentAdapter(val commentsView: CommentsView,
                     context: Context,
                     val section: Section?,
                     var feedItem: FeedItem,
                     var items: List<CommentaryResult.Item>,
                     var mentionEditText: FLMentionEditText?,
                     var socialCardId: String?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        CommentHeaderHolder.LikeListener,
        CommentHolder.VoteListener,
        ThreadOverflowHolder.ThreadOverflowListener,
        ShowMoreViewHolder.OnShowMoreClickListener,
        HiddenCommentsViewHolder.HiddenCommentsListener {

    /**
     * Set while the row at adapter position 0 is attached to the window and cleared when it
     * detaches, so it is null whenever the header is off screen.
     */
    var headerHolder: CommentHeaderHolder? = null

    /**
     * Starts true, and while true buildItems lists only the first thread plus a
     * ThreadOverflowObject. It is cleared by expandThread, or when the first thread has zero
     * comments, and nothing here sets it back to true.
     */
    private var showThreadOverflow = true
    /**
     * Row model in adapter order, so a row's index here is its adapter position. Any edit outside
     * buildItems must be followed by the matching notify call.
     */
    val displayItems = ArrayList<CommentaryObject>()
    private val flagLabel: String
    private val removeLabel: String
    private val blockLabel: String
    /**
     * Threads whose hidden comments are listed inline instead of behind a HiddenCommentsObject
     * row.
     */
    private val expandedHiddenThreads = mutableSetOf<CommentaryResult.Item>()
    /**
     * Threads that never get a ShowMoreCommentaryObject row. They are also the only threads that
     * get the hidden-comments row or inline hidden comments.
     */
    private val expandedThreads = mutableSetOf<CommentaryResult.Item>()
    private val inflater: LayoutInflater

    /**
     * buildItems runs at the end of init, after displayItems and the expanded sets above have been
     * initialized in declaration order, so the adapter has rows before its first layout.
     */
    init {
        flagLabel = context.resources.getString(R.string.flag_inappropriate)
        removeLabel = context.resources.getString(R.string.action_sheet_remove_comment)
        blockLabel = context.resources.getString(R.string.block_user_with_name)
        inflater = LayoutInflater.from(context)
        buildItems()
    }

    /**
     * Rebuilds displayItems from items and the current expansion state. When items is empty it
     * returns before clearing, so the old rows stay. Each thread first gets its item defaulted to
     * feedItem, and each comment gets a back-reference to its thread, which onVote and the
     * show-more handler use. Example: with three threads and comments in the first, the result is
     * the first thread's rows, then a ThreadOverflowObject with threadCount 2, then the
     * related-magazines row if there are any magazines.
     */
    fun buildItems() {
        if (items.size != 0) {
            for (resultItem in items) {
                if (resultItem.item == null) {
                    resultItem.item = feedItem
                }
                resultItem.commentary.forEach { it.resultItem = resultItem }
            }
            displayItems.clear()
            // Counts only isComment entries of the first thread. If its commentary is null the
            // count is null, which is not 0, so the overflow stays on.
            val commentCount = items[0].commentary?.filter { it.isComment }?.size
            if (commentCount == 0) {
                showThreadOverflow = false
            }
            // Collapsed mode: the first thread is marked expanded, so it never gets a show-more
            // row, and the other threads are summarised as one overflow row.
            if (showThreadOverflow && items.size > 0) {
                val first = items[0]
                expandedThreads.add(first)
                addThreadItems(first, true)

                if (items.size > 1) {
                    displayItems.add(ThreadOverflowHolder.ThreadOverflowObject().apply {
                        threadCount = items.size - 1
                    })
                    // Logged each time the overflow row is built, including rebuilds after
                    // show-more loads.
                    UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                            .set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow").submit()
                }
            } else {
                // Expanded mode: every thread is added, and only the first is flagged as first for
                // its reply button and original-tweet row.
                for ((threadIndex, resultItem) in items.withIndex()) {
                    addThreadItems(resultItem, threadIndex == 0)
                }
            }
            // Read once into a local because the getter refilters the first thread on each access.
            val allRelatedMagazines = relatedMagazines
            if (allRelatedMagazines.size > 0) {
                displayItems.add(RelatedMagazinesHolder.RelatedMagazinesObject(allRelatedMagazines))
            }
        }
    }

    /**
     * Appends one thread's rows in this order: the thread object, an optional original-tweet row,
     * the visible comments, then a show-more row or, for expanded threads, the hidden-comments row
     * or the hidden comments themselves. The reply button comes last, and only when feedItem
     * allows replies.
     */
    private fun addThreadItems(result: CommentaryResult.Item, isFirst: Boolean) {
        displayItems.add(result)
        // When this test preference is on, comments at even indices are flagged hidden, so with
        // five comments the first, third and fifth are hidden. The flag is set on the model and is
        // not cleared here.
        val hideEveryOtherComment = FlipboardManager.getPreferences().getBoolean("pref_key_hidden_comments_test", false)
        if (hideEveryOtherComment) {
            // mark every other comment as hidden
            for ((index, commentary) in result.commentary.withIndex()) {
                if (index % 2 == 0) {
                    commentary.hidden = true
                }
            }
        }

        // For the first thread of an attribution tweet whose original differs from feedItem and is
        // not retweet text, a synthetic TYPE_COMMENT row shows the original item's text as a
        // response. Its Commentary is built lazily on the first getComment call, from
        // feedItem.findOriginal at that time.
        if (isFirst && feedItem.isAttributionTweet
                && feedItem.findOriginal() != feedItem && !feedItem.primaryItem.isRetweetText) {
            displayItems.add(object : CommentaryObject {
                override fun getCommentaryType() = TYPE_COMMENT
                override fun getCommentaryResultItem() = result
                override fun getComment() = originalComment
                private val originalComment: Commentary by lazy {
                    val originalItem = feedItem.findOriginal()
                    val commentary = Commentary()
                    commentary.authorDisplayName = originalItem.authorDisplayName
                            commentary.text = originalItem.getPlainText()
                            commentary.userid = originalItem.getUserid()
                            commentary.dateCreated = originalItem.dateCreated
                            commentary.isResponse = true
                            commentary.resultItem = result
                            commentary.service = originalItem.service
                    commentary
                }
            })
        }

        if (result.commentary != null) {
            // A comment is visible when it is not hidden and its author is not blocked by the
            // current user. Comments from blocked authors are left out of this list.
            val visibleComments = result.commentary.filter { it.isComment && !it.hidden && !FlipboardManager.instance.user.isBlocked(it.userid) }
            displayItems.addAll(visibleComments)

            // A show-more row is added only for threads on the flipboard service that are not yet
            // expanded and whose visible count is below commentCount, for example 3 visible of 10.
            if (!expandedThreads.contains(result) && visibleComments.size < result.commentCount && "flipboard" == feedItem.service) {
                displayItems.add(ShowMoreViewHolder.ShowMoreCommentaryObject(result))
            }
            // Hidden comments appear only for expanded threads. First comes a single
            // HiddenCommentsObject row, and once the thread is in expandedHiddenThreads the hidden
            // comments themselves follow the visible ones.
            val hiddenComments = result.commentary.filter { it.isComment && it.hidden }
            if (expandedThreads.contains(result) && hiddenComments.size > 0) {
                if (!expandedHiddenThreads.contains(result)) {
                    displayItems.add(HiddenCommentsViewHolder.HiddenCommentsObject(result))
                } else {
                    displayItems.addAll(hiddenComments)
                }
            }
            if (feedItem.canReply) {
                // The reply button gets the visible comment count, not commentCount.
                displayItems.add(ReplyToThreadButtonHolder.ReplyToThreadButtonObject(result.item, visibleComments.size, isFirst))
            }
        }
    }

    /**
     * Position 0 is always the header, whatever displayItems holds there. Other positions take the
     * type their display object reports.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return TYPE_HEADER
        }
        val displayObject = displayItems[position]
        return displayObject.commentaryType
    }

    /**
     * Maps each view type to its layout and holder. Any type not matched, TYPE_RELATED_MAGAZINES
     * included, falls to the related-magazines holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        if (viewType == TYPE_HEADER ) {
            val view = inflater.inflate(R.layout.commentary_viewholder_header, parent, false)
            holder = CommentHeaderHolder(this, view)
        } else if (viewType == TYPE_COMMENT) {
            val view = inflater.inflate(R.layout.commentary_viewholder_comment, parent, false)
            holder = CommentHolder(this, view)
        } else if (viewType == TYPE_REPLY_BUTTON) {
            val context = parent.context
            val view = inflater.inflate(R.layout.commentary_viewholder_reply_to_thread_button, parent, false)
            holder = ReplyToThreadButtonHolder(context, view)
        } else if (viewType == TYPE_COMMENT_OVERFLOW) {
            val view = inflater.inflate(R.layout.commentary_viewholder_comment_overflow, parent, false)
            holder = ShowMoreViewHolder(this, view)
        } else if (viewType == TYPE_THREAD_OVERFLOW) {
            val view = inflater.inflate(R.layout.commentary_viewholder_thread_overflow, parent, false)
            holder = ThreadOverflowHolder(this, view)
        } else if (viewType == TYPE_HIDDEN_OVERFLOW) {
            val view = inflater.inflate(HiddenCommentsViewHolder.getOverflowLayoutRes(), parent, false)
            holder = HiddenCommentsViewHolder(this, view)
        } else {
            val view = inflater.inflate(R.layout.commentary_viewholder_related_magazines, parent, false)
            holder = RelatedMagazinesHolder(view)
        }
        return holder
    }

    /**
     * Each branch casts the holder and the display object to the classes that onCreateViewHolder
     * and buildItems pair with that type, so a new row type needs matching entries in both.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
        TYPE_HEADER -> {
            val headerHolder = holder as CommentHeaderHolder
            // Position 0 binds the feed item and a face pile of the first thread's likers,
            // excluding the current user. Other header-typed rows bind their own display object.
            if (position == 0) {
                val likeAuthors: List<Author> = if (items.isEmpty()) ArrayList<Author>() else getLikeAuthors(items[0])
                headerHolder.bind(section, feedItem)
                headerHolder.itemView.findViewById<OverlappingFacePileView>(R.id.comments_header_facepile)
                        .setFacePileList(likeAuthors.map { OverlappingFacePileView.FacePile(it.displayName.orEmpty(), it.imageURL) })
            } else {
                val displayObject = displayItems[position]
                headerHolder.bindCommentary(displayObject)
            }
        }
        TYPE_COMMENT        -> {
            val commentHolder = holder as CommentHolder
            commentHolder.bind(displayItems[position])
            // Only clickable comment rows get the options menu and the mention field. The rest are
            // cleared so a recycled holder does not keep an earlier row's listeners.
            if (commentHolder.itemView.isClickable) {
                commentHolder.setMoreClickListener(View.OnClickListener { v -> showCommentOptions(this, commentHolder) })
                commentHolder.setMentionEditText(mentionEditText)
            } else {
                commentHolder.setMoreClickListener(null)
                commentHolder.setMentionEditText(null)
            }
        }
        TYPE_RELATED_MAGAZINES -> {
            val magazinesHolder = holder as RelatedMagazinesHolder
            val magazinesObject = displayItems[position] as RelatedMagazinesHolder.RelatedMagazinesObject
            magazinesHolder.bind(magazinesObject.magazines)
        }
        TYPE_REPLY_BUTTON   -> {
            val replyButtonHolder = holder as ReplyToThreadButtonHolder
            val replyButtonObject = displayItems[position] as ReplyToThreadButtonHolder.ReplyToThreadButtonObject
            replyButtonHolder.bind(replyButtonObject.feedItem, mentionEditText, replyButtonObject.commentCount, replyButtonObject.isFirstThread)
        }
        TYPE_COMMENT_OVERFLOW -> {
            val overflowHolder = holder as ShowMoreViewHolder
            val overflowObject = displayItems[position]
            overflowHolder.bind(overflowObject.commentaryResultItem)
        }
        TYPE_THREAD_OVERFLOW -> {
            val threadOverflowHolder = holder as ThreadOverflowHolder
            val overflowObject = displayItems[position] as ThreadOverflowHolder.ThreadOverflowObject
            threadOverflowHolder.bind(overflowObject.threadCount)
        }
        TYPE_HIDDEN_OVERFLOW -> {
            val hiddenHolder = holder as HiddenCommentsViewHolder
            val hiddenObject = displayItems[position] as HiddenCommentsViewHolder.HiddenCommentsObject
            // commentaryResultItem is asserted non-null; the HiddenCommentsObject rows built in
            // addThreadItems are constructed with their thread.
            hiddenHolder.bind(hiddenObject.commentaryResultItem!!, hiddenObject)
        }
        }
    }

    /**
     * adapterPosition 0 identifies the header holder, and the paired detach callback clears
     * headerHolder again.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = holder as CommentHeaderHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = null
        }
    }

    override fun onLike(activity: FlipboardActivity) {
        SocialActions.toggleLike(feedItem, activity, section, "social_card")
    }

    /**
     * Sends the vote and logs it, then sets userVoteState on the passed comment and on the
     * matching entry in its thread's commentary. No rebind is requested here.
     */
    override fun onVote(comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        SocialActions.voteComment(comment, vote)
        UsageLogger.createEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.vote_comment, section, feedItem, null)
                .set(UsageEvent.CommonEventData.method, voteAction).submit()
        comment.userVoteState = vote
        val resultItemIndex = items.indexOf(comment.resultItem)
        val commentIndex = items.getOrNull(resultItemIndex)?.commentary?.indexOf(comment) ?: -1
        if (resultItemIndex >= 0 && commentIndex >= 0) {
            items[resultItemIndex].commentary[commentIndex].userVoteState = vote
        }
    }

    /**
     * Leaves collapsed mode, rebuilds the whole list and redraws every row.
     */
    override fun expandThread() {
        showThreadOverflow = false
        buildItems()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow").submit()
    }

    /**
     * Needs both the holder's thread and its feed item, or nothing happens. The thread is marked
     * expanded before the request, so a rebuild that runs during loading also omits its show-more
     * row. The progress bar is hidden on completion or on error.
     */
    override fun onShowMoreClick(commentOverflowHolder: ShowMoreViewHolder) {
        commentOverflowHolder.item?.let { resultItem ->
            resultItem.item?.let { feedItem ->
                expandedThreads.add(resultItem)
                commentOverflowHolder.progressBar.visibility = View.VISIBLE
                ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(ApiManager.getApi().getComments(feedItem.getId()))).subscribe(object : FlapSubscriber<CommentaryResult>() {
                    override fun onCompleted() {
                        commentOverflowHolder.progressBar.visibility = View.GONE
                    }

                    override fun onError(e: Throwable) {
                        commentOverflowHolder.progressBar.visibility = View.GONE
                    }

                    override fun onNext(commentaryResult: CommentaryResult) {
                        // Only the first item of the response is used. Its comments, minus those
                        // from blocked authors, replace the thread's commentary in place before
                        // buildItems rebuilds the rows.
                        val comments = commentaryResult.items[0].commentary.filter { !FlipboardManager.instance.user.isBlocked(it.userid) }
                        val overflowItems = displayItems.filter { it is ShowMoreViewHolder.ShowMoreCommentaryObject && it.commentaryResultItem == resultItem }
                        displayItems.removeAll(overflowItems)
                        resultItem.commentary.clear()
                        resultItem.commentary.addAll(comments)
                        expandedThreads.add(resultItem)
                        buildItems()
                        notifyDataSetChanged()
                    }
                })
            }
        }
    }

    /**
     * Replaces the hidden-comments row in place instead of rebuilding. Example: if the row sat at
     * index 5 and three comments were hidden, row 5 is removed and the comments fill 5 to 7,
     * shifting later rows down by two. The thread is added to expandedHiddenThreads so a later
     * buildItems also lists the comments inline.
     */
    override fun onHiddenCommentsClick(hiddenItemList: List<Commentary>, holder: HiddenCommentsViewHolder) {
        holder.item?.let { expandedHiddenThreads.add(it) }
        val overflowRow = holder.displayObject
        val overflowIndex = displayItems.indexOf(overflowRow as CommentaryObject)
        displayItems.remove(overflowRow)
        notifyItemRemoved(overflowIndex)
        displayItems.addAll(overflowIndex, hiddenItemList)
        notifyItemRangeInserted(overflowIndex, hiddenItemList.size)
        UsageLogger.createEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, feedItem, null)
                .set("number_items", hiddenItemList.size).submit()
    }

    /**
     * At least one row, so the header shows even when displayItems is empty.
     */
    override fun getItemCount(): Int {
        return Math.max(1, displayItems.size)
    }

    /**
     * Ids equal positions, so a row's id changes whenever rows before it are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Magazines linked from share entries of the first thread, deduplicated with distinct, which
     * relies on Magazine equality.
     */
    private val relatedMagazines: List<Magazine>
        get() {
            val magazines: List<Magazine>
            if (items.size > 0) {
                magazines = items[0].commentary.filter { it.isShare }.map { Magazine(it.findMagazineSectionLink()) }.distinct()
            } else {
                magazines = emptyList()
            }
            return magazines
        }

    /**
     * TYPE_HEADER is a compile-time constant; the other types are mutable static fields exposed to
     * Java.
     */
    companion object {
        const val TYPE_HEADER = 0
        @JvmField var TYPE_COMMENT = 1
        @JvmField var TYPE_COMMENT_OVERFLOW = 2
        @JvmField var TYPE_THREAD_OVERFLOW = 3
        @JvmField var TYPE_RELATED_MAGAZINES = 4
        @JvmField var TYPE_REPLY_BUTTON = 5
        @JvmField var TYPE_HIDDEN_OVERFLOW = 6


        /**
         * Returns an empty list for a null item or null commentary. Otherwise it returns one
         * Author per like entry by someone other than the current user.
         */
        private fun getLikeAuthors(item: CommentaryResult.Item?): List<Author> {
            if (item == null || item.commentary == null) {
                return ArrayList()
            }
            val currentUserId = FlipboardManager.instance.user.userId
            return item.commentary.filter { it.isLike && currentUserId != it.userid }.map { Author(it) }
        }

        /**
         * Removes the comment on the server under the feed item's social id. Progress is shown on
         * commentsView, and RemoveCommentSubscriber updates the rows when the request finishes.
         */
        @JvmStatic
        fun removeComment(adapter: CommentAdapter, activity: FlipboardActivity,
                          commentary: Commentary) {
            val observable = ApiManager.getApi().removeComment(adapter.feedItem.getSocialId(), commentary.id)
            ProgressUtil.withProgress(
                    ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(observable)),
                    adapter.commentsView).subscribe(RemoveCommentSubscriber(adapter, activity, commentary))
        }

        /**
         * The local block list is updated in doOnNext, so only after the server emits a result.
         * CommentRefreshSubscriber then resets the social card id on completion.
         */
        @JvmStatic
        fun blockUser(adapter: CommentAdapter, commentary: Commentary) {
            val observable = ApiManager.getApi().block(listOf(commentary.userid), "flipboard")
                    .doOnNext { FlipboardManager.instance.user.block(listOf(commentary.userid)) }
            ProgressUtil.withProgress(
                    ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(observable)),
                    adapter.commentsView).subscribe(CommentRefreshSubscriber(adapter))
        }

        /**
         * Option slots are assigned in the fixed order remove, block, report, copy, skipping the
         * ones that are not allowed. Example: if delete is not allowed but block and report are,
         * optionCount is 3, blockOption is 0, flagOption is 1, copyOption is 2, and removeOption
         * stays -1, which no dialog index matches.
         */
        @JvmStatic
        fun showCommentOptions(adapter: CommentAdapter, holder: CommentHolder): Boolean {
            val canDelete = holder.comment.canDelete
            val canBlock = holder.comment.canBlock()
            val canReport = holder.comment.canReport()

            // one entry per allowed action, plus "copy" which is always offered
            val optionCount = (if (canDelete) 1 else 0) + (if (canBlock) 1 else 0) + (if (canReport) 1 else 0) + 1
            val options = arrayOfNulls<CharSequence>(optionCount)
            var nextOption = 0

            var removeOption = -1
            if (canDelete) {
                options[0] = adapter.removeLabel
                removeOption = 0
                nextOption = 1
            }
            var blockOption = -1
            if (canBlock) {
                options[nextOption] = StringFormatUtil.format(adapter.blockLabel, holder.comment.authorDisplayName)
                blockOption = nextOption
                nextOption++
            }
            var flagOption = -1
            if (canReport) {
                options[nextOption] = adapter.flagLabel
                flagOption = nextOption
                nextOption++
            }
            // Copy always takes the last slot.
            val copyOption = nextOption
            options[copyOption] = adapter.commentsView.resources.getString(R.string.copy_button)

            val activity = UiUtil.findActivity(holder.itemView.context) as FlipboardActivity
            DialogBuilder().apply {
                setItems(*options)
                setListener(CommentOptionsListener(adapter, flagOption, holder, activity, removeOption, blockOption, copyOption))
            }.show(activity.supportFragmentManager, "comment_options")
            // Always true, since the copy entry keeps the array non-empty.
            return options.isNotEmpty()
        }

    }
}
