package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import flipboard.app.R
import flipboard.model.FlapObjectResult
import flipboard.service.ApiManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.rx.FlapSubscriber

/**
 * Follows its section for the user when tapped, or unfollows it when followed: on the server, then
 * here (User.setFollowing). It shows which: "Follow" or "Following" (selected).
 */
class FollowButton : Button {
    private var section: Section? = null
    private var from: String? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Where the button is, sent with each follow. */
    fun setFrom(from: String) {
        this.from = from
    }

    fun setSection(section: Section) {
        this.section = section
        showState()
    }

    private fun showState() {
        val following = section?.isFollowed == true
        isSelected = following
        setText(if (following) R.string.follow_button_following else R.string.follow_button_follow)
    }

    /**
     * Follows or unfollows, even when a caller has set a click listener (as a card does to show
     * its next recommendation); that listener then runs for a follow only.
     */
    override fun performClick(): Boolean {
        val section = section ?: return super.performClick()
        val follow = !section.isFollowed
        val api = ApiManager.getApi()
        val remoteId = section.tocSection.remoteid
        val user = FlipboardManager.instance.user
        ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(if (follow) api.follow(remoteId, from) else api.unfollow(remoteId, from))
                .filter { it.success }
                .doOnNext { user.setFollowing(section, follow) })
                .subscribe(object : FlapSubscriber<FlapObjectResult<Any>>() {
                    override fun onNext(t: FlapObjectResult<Any>) {
                        if (section === this@FollowButton.section) {
                            showState()
                        }
                    }
                })
        return if (follow) super.performClick() else true
    }
}
