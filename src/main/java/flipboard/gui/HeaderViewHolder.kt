/*
 * Header row holder whose title gets its text size and the shared header typeface once, at
 * construction, rather than on every bind.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup

import butterknife.bindView

import flipboard.app.R
import flipboard.service.FlipboardManager

class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.content_drawer_row_header, parent, false)) {

    val title: FLTextView by bindView(R.id.title)

    init {
        // The pixel unit matches getDimensionPixelSize, which already converts to pixels, so no
        // scaling is applied twice.
        title.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, parent.resources.getDimensionPixelSize(R.dimen.row_header_text_smaller))
        title.setTypeface(FlipboardManager.instance.headerTypeface)
    }

}
