package flipboard.util

import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.ToastHelper
import flipboard.app.AppContext
import flipboard.app.R
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.dialog.DialogClickAdapter
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.service.ApiManager
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.StringFormatUtil
import flipboard.toolbox.rx.EventBus
import flipboard.toolbox.rx.FlapSubscriber

/** What the user does to items and comments: like, reshare, vote, report. */
object SocialActions {
    /** Gets the item whose likes, shares or comments changed here, so what shows them can show them anew. */
    @JvmField
    val itemChanges = EventBus<FeedItem>()

    /** Gets told when an action has succeeded. */
    open class SocialActionListener {
        open fun onComplete() {
        }
    }

    /**
     * Likes the item, or unlikes it when the user likes it: shown at once, then sent; when the
     * server refuses, the change is taken back and the error shown. [section] and [navFrom] tell
     * where the user did it; the request does not need them.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun toggleLike(item: FeedItem, activity: FlipboardActivity, section: Section?, navFrom: String) {
        val like = !item.isLiked
        setLiked(item, like)
        val manager = FlipboardManager.instance
        manager.likeItem(manager.user, item, like, object : FlapClient.ActionCallback {
            override fun onSuccess(response: Map<String, Any>) {
            }

            override fun onError(message: String?) {
                manager.scheduleInMainThread {
                    setLiked(item, !like)
                    activity.toastHelper.showError(message ?: errorMessage(R.string.like_button))
                }
            }

            override fun onError(service: String?, message: String?) {
                onError(message)
            }
        })
    }

    private fun setLiked(item: FeedItem, liked: Boolean) {
        item.isLiked = liked
        item.commentary.likeCount += if (liked) 1 else -1
        itemChanges.post(item)
    }

    /**
     * Asks whether to reshare the item, then shares it; the share counts once the server has it.
     * [section] and [navFrom] tell where the user did it; the request does not need them.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun reshare(activity: FlipboardActivity, section: Section?, item: FeedItem, navFrom: String) {
        val dialog = DialogBuilder()
        dialog.setTitle(R.string.social_button_retweet)
        dialog.setMessage(R.string.reshare_alert_message)
        dialog.setPositiveButton(R.string.social_button_retweet)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setListener(object : DialogClickAdapter() {
            override fun onPositiveClick(dialog: DialogFragment) {
                val manager = FlipboardManager.instance
                manager.shareItem(manager.user, item, object : FlapClient.ResponseCallback<Map<String, Any>> {
                    override fun onSuccess(response: Map<String, Any>) {
                        manager.scheduleInMainThread {
                            item.commentary.shareCount++
                            itemChanges.post(item)
                        }
                    }

                    override fun onError(message: String?) {
                        manager.scheduleInMainThread {
                            activity.toastHelper.showError(message ?: errorMessage(R.string.social_button_retweet))
                        }
                    }
                })
            }
        })
        dialog.show(activity.supportFragmentManager, "reshare")
    }

    /**
     * Sends the user's vote on the comment (the comment shows it already); when the server
     * refuses, the comment gets its vote from before back, and the error shows.
     */
    @JvmStatic
    fun voteComment(comment: Commentary, vote: Commentary.CommentVote) {
        val before = comment.userVoteState
        val observable = ApiManager.getApi().voteComment(comment.resultItem?.item?.socialId, comment.id, vote.name.lowercase())
        ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(observable)).subscribe(object : FlapSubscriber<FlapObjectResult<Any>>() {
            override fun onError(e: Throwable) {
                comment.userVoteState = before
                comment.resultItem?.item?.let { itemChanges.post(it) }
                ToastHelper(AppContext.getContext()).showError(e.message ?: errorMessage(R.string.vote_action))
            }
        })
    }

    /**
     * Asks whether to report the comment (on the item, seen in the section), then reports it, with
     * a spinner over [view] meanwhile; [listener] hears when the server has the report.
     */
    @JvmStatic
    fun reportComment(comment: Commentary, section: Section?, item: FeedItem, fragmentManager: FragmentManager,
                      listener: SocialActionListener, view: View) {
        val dialog = DialogBuilder()
        dialog.setTitle(R.string.flag_inappropriate)
        dialog.setMessage(R.string.flag_comment_alert_message)
        dialog.setPositiveButton(R.string.flag_button)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setListener(object : DialogClickAdapter() {
            override fun onPositiveClick(dialog: DialogFragment) {
                val observable = ApiManager.getApi().flagComment(item.socialId, comment.id, section?.tocSection?.remoteid)
                ProgressUtil.withProgress(ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(observable)), view)
                        .subscribe(object : FlapSubscriber<FlapObjectResult<Any>>() {
                            override fun onNext(t: FlapObjectResult<Any>) {
                                listener.onComplete()
                            }

                            override fun onError(e: Throwable) {
                                ToastHelper(view.context).showError(e.message ?: errorMessage(R.string.flag_button))
                            }
                        })
            }
        })
        dialog.show(fragmentManager, "report_comment")
    }

    /** "[action] failed". */
    private fun errorMessage(action: Int): String {
        val context = AppContext.getContext()
        return StringFormatUtil.format(context.getString(R.string.social_error_short_title_format), context.getString(action))
    }
}
