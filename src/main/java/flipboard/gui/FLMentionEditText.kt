package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem

/**
 * The field a comment is written in. A reply is about [itemReplyingTo]; a mention of a user is
 * "@name" in the text, marked with a [MentionSpan] that keeps who it is.
 */
class FLMentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = android.R.attr.editTextStyle)
    : EditText(context, attrs, defStyleAttr) {

    /** The item the comment being written answers; null for the item the comments are on. */
    var itemReplyingTo: FeedItem? = null

    /** Puts the cursor in the field and shows the keyboard. */
    fun startReply() {
        requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Inserts "@[name] " at the cursor, the "@name" marked as a mention of [mention] (its userid). */
    fun addMention(mention: SearchResultItem, name: String) {
        val start = maxOf(selectionStart, 0)
        val label = "@$name"
        text.insert(start, "$label ")
        text.setSpan(MentionSpan(mention), start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    class MentionSpan(val mention: SearchResultItem) : StyleSpan(Typeface.BOLD)
}
