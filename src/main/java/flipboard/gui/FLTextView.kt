package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** The app's TextView. */
open class FLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyleAttr: Int = android.R.attr.textViewStyle)
    : TextView(context, attrs, defStyleAttr) {

    /** Sets the text size in [unit] (a TypedValue.COMPLEX_UNIT_*), e.g. a pixel size read from a dimen. */
    fun setTextSizeWithUnit(unit: Int, size: Int) {
        setTextSize(unit, size.toFloat())
    }
}
