package flipboard.util

import android.content.Context
import android.text.format.DateUtils

object DateUtil {
    /**
     * When [timeMillis] was, told relative to now: its time today ("5:12 PM"), else its date
     * ("Oct 31"); [withPreposition] gives "at 5:12 PM", "on Oct 31".
     */
    @JvmStatic
    fun formatTimestamp(context: Context, timeMillis: Long, withPreposition: Boolean): CharSequence =
            DateUtils.getRelativeTimeSpanString(context, timeMillis, withPreposition)
}
