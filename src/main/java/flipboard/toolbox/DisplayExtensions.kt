package flipboard.toolbox

import android.view.View
import android.widget.TextView
import flipboard.model.ConfigSection

/** Shows the text, or hides the view when there is none. */
fun TextView.setTextOrGone(text: CharSequence?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

/** The sections that can be shown and followed: those with a remote id. */
fun List<ConfigSection>.prepareForDisplay(): List<ConfigSection> = filter { it.remoteid != null }
