/*
 * Robolectric tests of CommentsView, each run against a FlapServer that listens on a local port
 * and serves the users, items and commentary below. open() points the app's settings at that
 * server as user 7, creates FlipboardManager and a FlipboardActivity, and hands the view one item.
 * Replies come back on other threads, so each test goes through waitFor, which runs the main
 * looper and lays the view out until a condition holds. The other helpers find rows by their
 * visible texts, tap a named part of a spanned text at its real position, work the AlertDialogs,
 * and read the server's state back over HTTP to confirm what the view sent.
 */
package flipboard.gui.comments

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.json.JsonMapper
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.server.FlapServer
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * An item's comments in a CommentsView on a screen, from the server stand-in, for user 7 ("Me").
 * Item i1 (Bob's) has comments by Ann, Bob and Me, a hidden one, likes and a share into a
 * magazine; i2 refers to i1, so its comments are a second thread; t1 is a tweet.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures, for taps on a part of a text
class CommentsTest {
    /**
     * For i1 that gives c1–c4 shown, c5 hidden, five likes l1–l5 including user 7's own, and one
     * share by Ann into a magazine; the i2 and t1 lists serve the second thread and the tweet.
     */
    private val server = FlapServer("""{
        "users": [{"userid": 7, "name": "Me"}, {"userid": 8, "name": "Ann"}, {"userid": 9, "name": "Bob"},
                  {"userid": 10, "name": "Cy"}, {"userid": 11, "name": "Di"}],
        "sections": [{"remoteid": "flipboard/topic%2Fnews", "items": [
            {"id": "i1", "socialId": "s1", "itemActivityId": "a1", "type": "status", "service": "flipboard", "userid": "9",
             "authorDisplayName": "Bob", "text": "Look at this", "canReply": true, "dateCreated": 1500000000},
            {"id": "i2", "socialId": "s2", "type": "status", "service": "flipboard", "userid": "8", "authorDisplayName": "Ann",
             "refersTo": {"id": "i1"}, "canReply": true},
            {"id": "t1", "socialId": "ts1", "itemActivityId": "ta1", "type": "status", "service": "twitter",
             "authorDisplayName": "Tweeter", "text": "A tweet", "dateCreated": 1500000000}]}],
        "commentary": {
            "i1": [{"id": "c1", "type": "comment", "userid": "8", "text": "first"},
                   {"id": "c2", "type": "comment", "userid": "9", "text": "second"},
                   {"id": "c3", "type": "comment", "userid": "8", "text": "third"},
                   {"id": "c4", "type": "comment", "userid": "7", "text": "mine"},
                   {"id": "c5", "type": "comment", "userid": "9", "text": "hidden one", "hidden": true},
                   {"id": "l1", "type": "like", "userid": "8"}, {"id": "l2", "type": "like", "userid": "9"},
                   {"id": "l3", "type": "like", "userid": "10"}, {"id": "l4", "type": "like", "userid": "11"},
                   {"id": "l5", "type": "like", "userid": "7"},
                   {"id": "s1", "type": "share", "userid": "8", "sectionLinks": [
                       {"feedType": "magazine", "remoteid": "flipboard/magazine%2Fpicks", "title": "Ann's picks", "service": "flipboard"}]}],
            "i2": [{"id": "d1", "type": "comment", "userid": "9", "text": "t2 a"},
                   {"id": "d2", "type": "comment", "userid": "10", "text": "t2 b"},
                   {"id": "d3", "type": "comment", "userid": "9", "text": "t2 c"},
                   {"id": "d4", "type": "comment", "userid": "9", "text": "t2 d"},
                   {"id": "d5", "type": "comment", "userid": "9", "text": "t2 e"}],
            "t1": [{"id": "e1", "type": "comment", "service": "twitter", "userid": "8", "text": "a reply tweet", "sectionLinks": []}]}}""")
    /**
     * Set on each open(), since the server gets a new port every time it starts.
     */
    private lateinit var baseUrl: String
    private lateinit var activity: FlipboardActivity
    private lateinit var view: CommentsView

    @After
    fun tearDown() {
        // ButterKnife takes clicks again once the main thread has run
        shadowOf(Looper.getMainLooper()).idle()
        // Stopped after each test, so the next open() starts it again on a fresh port.
        server.stop()
    }

    /**
     * Port 0 lets the system pick a free port, which start returns.
     */
    private fun open(itemId: String = "i1"): FeedItem {
        val context = RuntimeEnvironment.getApplication()
        baseUrl = "http://127.0.0.1:${server.start(0)}"
        // Committed synchronously before FlipboardManager.create, so the base URL and uid 7 are in
        // place when the manager is created.
        context.getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", baseUrl).putString("uid", "7").commit()
        FlipboardManager.create(context)
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        view = CommentsView(activity)
        activity.setContentView(view)
        // The item comes from the server's own section JSON, so the view gets the same ids the
        // server answers for; first throws if itemId is not in the section.
        val json = server.getSection("flipboard/topic%2Fnews").getAsJsonArray("items").first { it.asJsonObject["id"].asString == itemId }
        val item = JsonMapper.fromJson(json.toString().toByteArray(), FeedItem::class.java)!!
        view.setItem(null, item, null)
        // The adapter appears only once the comments have been loaded.
        waitFor { view.adapter != null }
        return item
    }

    /** Runs the main thread's work and lays the view out (tall enough for every row) until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Waits at most 10 s.
        val deadline = System.currentTimeMillis() + 10000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // 6000 px tall so the RecyclerView binds every row, and row lookups by text do not
            // miss rows below a shorter height.
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 480, 6000)
            if (done()) return
            // Sleeps so that background threads can deliver server replies before the next round.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        // The rows' texts are put in the message so a timeout shows what the screen held.
        throw AssertionError("timed out; rows: ${texts()}")
    }

    private fun rows() = (0 until view.recyclerView.childCount).map { view.recyclerView.getChildAt(it) }

    /**
     * Depth-first, so texts come in view-tree order; a view that is not VISIBLE hides its whole
     * subtree.
     */
    private fun textsIn(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { textsIn(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts() = rows().flatMap { textsIn(it) }

    /**
     * The first row with a view whose whole text equals text; throws when none has it.
     */
    private fun row(text: String) = rows().first { text in textsIn(it) }

    /**
     * Only valid for a row that is a comment, since the holder is cast to CommentHolder.
     */
    private fun comment(text: String) = view.recyclerView.getChildViewHolder(row(text)) as CommentHolder

    /** Taps the middle of the part of the text that reads [label], as a finger does. */
    private fun tap(textView: TextView, label: String) {
        // The last occurrence is taken, so an earlier match in the same text is skipped; for
        // "More" the offset is its start plus 2.
        val offset = textView.text.lastIndexOf(label) + label.length / 2
        val layout = textView.layout
        val line = layout.getLineForOffset(offset)
        val x = textView.totalPaddingLeft + layout.getPrimaryHorizontal(offset)
        // Vertical middle of the line holding the offset, shifted by the padding into the view's
        // own coordinates.
        val y = textView.totalPaddingTop + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
        val now = SystemClock.uptimeMillis()
        textView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        // The up comes 50 ms after the down, well short of a long press, so the span under the
        // finger takes it as a click.
        textView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Handlers that the click posts run before the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the most recent dialog, so it is called after the action that opens the dialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Option labels in list order; their indexes are what clickOnItem takes.
     */
    private fun options() = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** Opens the comment's options and picks the one named [option]. */
    private fun pickOption(commentText: String, option: String) {
        tap(comment(commentText).commentActionsTextView, "More")
        shadowOf(dialog()).clickOnItem(options().indexOf(option))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Presses the positive button of the latest dialog, then drains the main looper so the action
     * goes out.
     */
    private fun confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The item's threads as the stand-in keeps them now, asked for as the user. */
    private fun serverThreads(oid: String): JsonArray =
            JsonParser.parseString(URL("$baseUrl/v1/social/comments/7?oid=$oid").readText()).asJsonObject.getAsJsonArray("items")

    /**
     * The first thread of the item.
     */
    private fun serverThread(oid: String): JsonObject = serverThreads(oid)[0].asJsonObject

    /**
     * Entries without text, such as likes and shares, are left out.
     */
    private fun serverTexts(oid: String) = serverThread(oid).getAsJsonArray("commentary").mapNotNull { it.asJsonObject["text"]?.asString }

    @Test
    fun opensAnItemsComments() {
        open()
        val texts = texts()
        assertTrue(texts.containsAll(listOf("Bob", "Look at this", "1 more thread", "Add a comment", "Related magazines", "Ann's picks")))
        // 5 likes (l1–l5), 1 reflip (the share) and 4 comments (c1–c4; hidden c5 is not counted).
        assertTrue(texts.first { it.contains(" · ") }.endsWith("5 likes · 1 reflip · 4 comments"))
        // Comments keep the server's order; the hidden one and the other thread's are not on
        // screen.
        assertEquals(listOf("first", "second", "third", "mine"), texts.filter { it in setOf("first", "second", "third", "mine", "hidden one", "t2 a") })
        assertTrue(texts.containsAll(listOf("1", "Show hidden comments")))
        // The item's author Bob first, then the authors of c1–c4 in order.
        assertEquals(listOf("Bob", "Ann", "Bob", "Ann", "Me"), texts.filter { it in setOf("Ann", "Bob", "Me") })
    }

    @Test
    fun expandsTheOtherThreadsThenShowsMoreLeavingBlockedAuthorsOut() {
        open()
        // Cy (user 10) is blocked before the thread opens; Cy wrote d2.
        FlipboardManager.instance.user.block(listOf("10"))
        row("1 more thread").performClick()
        waitFor { "t2 a" in texts() }
        val texts = texts()
        // The thread shows two comments, d1 and d3, with Cy's d2 left out.
        assertEquals(listOf("t2 a", "t2 c"), texts.filter { it.startsWith("t2") })
        // the thread's commentCount (5) less the 2 comments it shows
        assertTrue(texts.containsAll(listOf("3", "more comments", "Reply in this thread")))
        assertTrue(UsageEvent.submitted.any { it.data[UsageEvent.CommonEventData.method] == "tap_comment_thread_overflow" })

        row("more comments").performClick()
        waitFor { "t2 e" in texts() }
        // Loading more adds d4 and d5 in order, and with nothing left the "more comments" row goes
        // away.
        assertEquals(listOf("t2 a", "t2 c", "t2 d", "t2 e"), texts().filter { it.startsWith("t2") })
        assertFalse("more comments" in texts())
    }

    @Test
    fun showsHiddenCommentsInlineDimmed() {
        open()
        assertFalse("hidden one" in texts())
        row("Show hidden comments").performClick()
        waitFor { "hidden one" in texts() }
        // Hidden comments show at 0.4 alpha among the others, which stay fully opaque.
        assertEquals(0.4f, comment("hidden one").commentBodyTextView.alpha)
        assertEquals(1.0f, comment("first").commentBodyTextView.alpha)
        // The usage event counts the one hidden comment that was shown.
        assertEquals(1, UsageEvent.submitted.last { it.action == UsageEvent.EventAction.show_hidden_comment }.values["number_items"])
    }

    @Test
    fun votesOnACommentAndTakesTheVoteBackWhenItCannotBeSent() {
        open()
        comment("first").upvoteToggle.performClick()
        // Checked at once, before the server has answered.
        assertTrue(comment("first").upvoteToggle.isChecked)
        waitFor { serverThread("i1").getAsJsonArray("commentary")[0].asJsonObject["userVoteState"]?.asString == "UP" }
        assertTrue(comment("first").commentActionsTextView.text.endsWith("Upvoted"))

        // a vote on a comment of threads loaded before the comments were loaded again
        val adapter = view.adapter!!
        // The comment bound to the "second" row, from the threads as first loaded.
        val shown = comment("second").comment
        view.setSocialCardId(null)
        // setSocialCardId(null) loads the comments again; the wait goes on until none of the
        // adapter's items is the old result item itself.
        waitFor { adapter.items.none { it === shown.resultItem } }
        // A vote on that old comment still lands on it and sets its userVoteState.
        adapter.onVote(shown, Commentary.CommentVote.DOWN, "downvote")
        assertEquals(Commentary.CommentVote.DOWN, shown.userVoteState)

        server.stop()
        // With the server down the downvote cannot be sent, so the toggles go back to the earlier
        // up vote and a toast is shown.
        comment("first").downvoteToggle.performClick()
        waitFor { comment("first").upvoteToggle.isChecked }
        assertFalse(comment("first").downvoteToggle.isChecked)
        assertNotNull(ShadowToast.getTextOfLatestToast())
        // Started again so that tearDown stops a running server.
        server.start(0)
    }

    /**
     * The header holder is the one at adapter position 0.
     */
    private fun header() = view.recyclerView.findViewHolderForAdapterPosition(0) as CommentHeaderHolder

    @Test
    fun likesATweet() {
        val item = open("t1")
        // The twitter item shows its service badge in the header.
        assertEquals(View.VISIBLE, header().badgeView.visibility)
        tap(header().socialStats, "Like")
        // The item is marked liked locally before the server's count is checked.
        assertTrue(item.isLiked)
        waitFor { serverThread("t1")["likeCount"].asInt == 1 }
        // One like and one comment use the singular forms, followed by Retweet and Liked.
        waitFor { header().socialStats.text.endsWith("1 like · 1 comment · Retweet · Liked") }
    }

    @Test
    fun aCommentFromTwitterShowsTheServicesIcon() {
        open("t1")
        // The icon is checked through its bitmap, which the wait expects to arrive only after a
        // while.
        waitFor { (comment("a reply tweet").serviceIconView.drawable as? BitmapDrawable)?.bitmap != null }
    }

    @Test
    fun retweetsATweetAfterConfirmation() {
        open("t1")
        tap(header().socialStats, "Retweet")
        confirm()
        // The retweet shows as a reflip in the header and as a share count of 1 at the server.
        waitFor { header().socialStats.text.contains("1 reflip") }
        assertEquals(1, serverThread("t1")["shareCount"].asInt)
    }

    @Test
    fun removesTheUsersCommentAfterConfirmation() {
        open()
        tap(comment("mine").commentActionsTextView, "More")
        // For the user's own comment the choices are exactly these two, in this order.
        assertEquals(listOf("Remove comment", "Copy"), options())
        shadowOf(dialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        confirm()
        waitFor { "mine" !in texts() }
        // The comment is gone at the server as well.
        assertFalse("mine" in serverTexts("i1"))
        view.setSocialCardId(null)
        // A fresh load from the server leaves it out too.
        waitFor { "first" in texts() && "mine" !in texts() }
    }

    @Test
    fun aRemovalTheServerRefusesLeavesTheRowAndTellsSo() {
        open()
        // the comment is gone at the server already
        (URL("$baseUrl/v1/social/removeComment/7?oid=s1&commentid=c4").openConnection() as HttpURLConnection).apply { requestMethod = "POST" }.inputStream.close()
        pickOption("mine", "Remove comment")
        confirm()
        waitFor { ShadowToast.getTextOfLatestToast() == "Remove failed" }
        // The row stays on screen after the failed removal.
        assertTrue("mine" in texts())
    }

    @Test
    fun blocksTheAuthorOfAComment() {
        open()
        tap(comment("first").commentActionsTextView, "More")
        // For another user's comment the first choice blocks its author.
        assertEquals(listOf("Block Ann", "Report as inappropriate", "Copy"), options())
        shadowOf(dialog()).clickOnItem(0)
        // Both of Ann's comments, c1 and c3, go away, while Bob's c2 stays.
        waitFor { "first" !in texts() && "second" in texts() }
        assertFalse("third" in texts())
        assertTrue(FlipboardManager.instance.user.isBlocked("8"))
        // The block is stored for the user locally and at the server.
        assertEquals("8", server.getUser(7)!!.getAsJsonArray("blocked")[0].asString)
    }

    @Test
    fun reportsACommentAfterConfirmation() {
        open()
        pickOption("second", "Report as inappropriate")
        confirm()
        waitFor { "second" !in texts() && "first" in texts() }
        // The reported comment leaves the screen and the server's list.
        assertFalse("second" in serverTexts("i1"))
    }

    @Test
    fun copiesTheTextOfAComment() {
        open()
        pickOption("third", "Copy")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the comment's body text is copied.
        assertEquals("third", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun repliesToACommentWithAMentionOfItsAuthor() {
        val item = open()
        tap(comment("first").commentActionsTextView, "Reply")
        val edit = view.mentionEditText
        assertEquals("@Ann ", edit.text.toString())
        // The mention span covers "@Ann", without the trailing space, and carries Ann's userid.
        assertEquals("8", edit.text.getSpans(0, 4, FLMentionEditText.MentionSpan::class.java).single().mention.userid)
        assertSame(item, edit.itemReplyingTo)
        edit.text.append("hi")
        view.findViewById<View>(R.id.comments_send).performClick()
        waitFor { "@Ann hi" in texts() }
        // After sending, the reply shows up as a comment and the edit text is emptied.
        assertEquals("", edit.text.toString())
    }

    @Test
    fun repliesToACommentWhoseAuthorHasNoProfileLink() {
        open("t1")
        tap(comment("a reply tweet").commentActionsTextView, "Reply")
        // Ann's tweet reply has no section links, yet the mention still uses her name.
        assertEquals("@Ann ", view.mentionEditText.text.toString())
    }

    @Test
    fun tappingAnAuthorOpensTheAuthorsSection() {
        open()
        comment("first").usernameTextView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        // A tap on the name opens the author's user section, built from their userid.
        assertEquals("flipboard/user%2F8", intent.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
    }

    @Test
    fun theFacePileOfLikersShowsAsManyAvatarsAsFit() {
        open()
        val facePile = view.findViewById<OverlappingFacePileView>(R.id.comments_header_facepile)
        // Measured with at most width px wide, then counted by how many avatars are VISIBLE.
        fun shownFor(width: Int): Int {
            facePile.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED)
            return (0 until facePile.childCount).count { facePile.getChildAt(it).visibility == View.VISIBLE }
        }
        // the four others who like the item; avatars 24 px, each after the first 16 px on
        assertEquals(4, shownFor(480))
        // A third avatar would need 24 + 16 + 16 = 56 px, more than 50, so two are shown.
        assertEquals(2, shownFor(50))
        assertEquals(40, facePile.measuredWidth)
        // Measuring wide again brings back all four avatars that the narrow pass hid.
        assertEquals(4, shownFor(480))
        assertEquals(72, facePile.measuredWidth)
        facePile.setFacePileList(emptyList())
        // With no likers nothing is shown and the pile takes no width.
        assertEquals(0, shownFor(480))
        assertEquals(0, facePile.measuredWidth)
    }
}
