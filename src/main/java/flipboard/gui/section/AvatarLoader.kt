package flipboard.gui.section

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.support.annotation.StringRes
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.SectionOpener
import flipboard.util.ImageLoader

/** Shows people's and sources' avatars: their image, or their initials while there is none. */
object AvatarLoader {

    /**
     * Shows the avatar of [name] in [view], cropped to a circle inside a ring [borderPx] wide:
     * the image at [imageUrl], and the initials placeholder ([sizePx] across) until it has
     * loaded, or for good when there is no url or it cannot be loaded.
     */
    @JvmStatic
    fun loadAvatar(context: Context, name: String?, imageUrl: String?, view: FLMediaView, sizePx: Int, borderPx: Int) {
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(BORDER_COLOR)
        }
        view.setPadding(borderPx, borderPx, borderPx, borderPx)
        ImageLoader.with(context).circleCrop().placeholder(createPlaceholder(context, name, sizePx)).load(imageUrl).into(view)
    }

    /** A circle [sizePx] across with the initials of [name] (up to two: first and second word). */
    @JvmStatic
    fun createPlaceholder(context: Context, name: String?, sizePx: Int): Drawable {
        val initials = name.orEmpty().trim().split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .take(2)
                .joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)).uppercase() }
        return InitialsDrawable(initials, sizePx)
    }

    /** The item's author's name: a link to the author's section, when the item has one. */
    @JvmStatic
    fun formatTitle(activity: FlipboardActivity, item: FeedItem): CharSequence {
        val title = SpannableString(item.authorDisplayName.orEmpty())
        val link = item.sectionLinks?.firstOrNull { it.feedType == Section.FEED_TYPE_PROFILE } ?: return title
        title.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                SectionOpener.openSection(activity, Section(link), "social_card")
            }
        }, 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return title
    }

    /** The count in [oneFormat] when it is 1, else in [manyFormat]; both take it as %d. */
    @JvmStatic
    fun formatCount(resources: Resources, count: Int, @StringRes oneFormat: Int, @StringRes manyFormat: Int): CharSequence =
            resources.getString(if (count == 1) oneFormat else manyFormat, count)

    private val BORDER_COLOR = Color.WHITE
    private val PLACEHOLDER_COLOR = Color.rgb(120, 144, 156)

    private class InitialsDrawable(val initials: String, private val size: Int) : Drawable() {
        private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PLACEHOLDER_COLOR }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            val radius = minOf(b.width(), b.height()) / 2f
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, circlePaint)
            textPaint.textSize = radius * 0.8f
            val baseline = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(initials, b.exactCenterX(), baseline, textPaint)
        }

        override fun getIntrinsicWidth() = size
        override fun getIntrinsicHeight() = size

        override fun setAlpha(alpha: Int) {
            circlePaint.alpha = alpha
            textPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circlePaint.colorFilter = colorFilter
            textPaint.colorFilter = colorFilter
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
