package flipboard.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section

object TextSpans {
    /** [linkify] with the links in the default link colour. */
    @JvmStatic
    fun linkify(text: String?, sectionLinks: List<FeedSectionLink>?, section: Section?, item: FeedItem?, navFrom: String): CharSequence =
            linkify(text, sectionLinks, section, item, navFrom, 0, null)

    /**
     * The text with each place that names a section link's title (e.g. the "Ann" of "@Ann") made a
     * link that opens that section, from [navFrom]; the links are drawn in [linkColor] (0: the
     * default) and [linkTypeface] (null: the text's). [section] and [item] are where the text is
     * shown; the links do not depend on them.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun linkify(text: String?, sectionLinks: List<FeedSectionLink>?, section: Section?, item: FeedItem?, navFrom: String,
                linkColor: Int, linkTypeface: Typeface?): CharSequence {
        val linked = SpannableStringBuilder(text.orEmpty())
        for (link in sectionLinks.orEmpty()) {
            val title = link.title ?: continue
            var start = linked.indexOf(title)
            while (title.isNotEmpty() && start >= 0) {
                linked.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        SectionOpener.openSection(widget.context, Section(link), navFrom)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        if (linkColor != 0) ds.color = linkColor
                        if (linkTypeface != null) ds.typeface = linkTypeface
                    }
                }, start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = linked.indexOf(title, start + title.length)
            }
        }
        return linked
    }

    /** Lets taps on the text view's links reach them. */
    @JvmStatic
    fun makeLinksClickable(textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Appends [text], tappable through [span]; returns [builder]. */
    @JvmStatic
    fun appendClickable(builder: SpannableStringBuilder, text: String, span: ClickableSpan): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }
}
