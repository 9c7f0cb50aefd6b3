/*
 * Row holder that inflates the search-result layout without attaching it to the parent, and
 * exposes its icon and title views, which are looked up by id on first access.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import butterknife.bindView

import flipboard.app.R

class SearchResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.source_profile_search_result, parent, false)) {

    val icon: ImageView by bindView(R.id.result_icon)
    val titleText: UsernameTextView by bindView(R.id.title_text)

}
