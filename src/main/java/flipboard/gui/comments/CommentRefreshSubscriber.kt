/*
 * Clears the comments view's social card id when a block request completes.
 */
package flipboard.gui.comments

import flipboard.model.FlapObjectResult
import flipboard.toolbox.rx.FlapSubscriber

internal class CommentRefreshSubscriber(private val adapter: CommentAdapter) : FlapSubscriber<FlapObjectResult<Any>>() {
    override fun onCompleted() {
        adapter.commentsView.setSocialCardId(null)
    }
}
