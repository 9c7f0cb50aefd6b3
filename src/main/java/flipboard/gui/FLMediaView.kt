package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

/** Shows an image: the target of ImageLoader and AvatarLoader. */
class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImageView(context, attrs, defStyleAttr) {

    fun setDrawable(drawable: Drawable?) {
        setImageDrawable(drawable)
    }
}
