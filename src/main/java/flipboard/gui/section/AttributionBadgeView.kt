package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import flipboard.app.R

/** A small badge over an avatar that tells where the content comes from, e.g. a tweet. */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImageView(context, attrs, defStyleAttr) {

    enum class AttributionType {
        TWEET
    }

    fun setAttribution(type: AttributionType) {
        setImageResource(when (type) {
            AttributionType.TWEET -> R.drawable.attribution_badge_tweet
        })
    }
}
