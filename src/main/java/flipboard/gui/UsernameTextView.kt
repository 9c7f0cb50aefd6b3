package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** A text view that shows a user's or a source's name. */
class UsernameTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = android.R.attr.textViewStyle)
    : TextView(context, attrs, defStyleAttr)
