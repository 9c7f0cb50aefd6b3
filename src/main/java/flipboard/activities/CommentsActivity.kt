/*
 * Rebuilds the section and the tapped item from the intent extras that SectionActivity puts, then
 * shows them in a CommentsView that fills the screen.
 */
package flipboard.activities

import android.os.Bundle
import flipboard.gui.CommentsView
import flipboard.json.JsonMapper
import flipboard.model.FeedItem

/** The comments screen: CommentsView for the item (its JSON, [EXTRA_ITEM]) of the section (SectionActivity.EXTRA_SECTION_ID). */
class CommentsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = SectionActivity.findSection(intent.getStringExtra(SectionActivity.EXTRA_SECTION_ID)!!)
        // A missing extra, or JSON that parses to null, throws here before any view is set.
        val item = JsonMapper.fromJson(intent.getStringExtra(EXTRA_ITEM)!!.toByteArray(), FeedItem::class.java)!!
        setContentView(CommentsView(this).apply { setItem(section, item, null) })
    }

    companion object {
        const val EXTRA_ITEM = "flipboard.extra.item"
    }
}
