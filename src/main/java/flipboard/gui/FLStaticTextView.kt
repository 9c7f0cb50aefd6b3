package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** A text view for text that is set, not edited or selected: rows' titles and metrics. */
class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = android.R.attr.textViewStyle)
    : TextView(context, attrs, defStyleAttr)
