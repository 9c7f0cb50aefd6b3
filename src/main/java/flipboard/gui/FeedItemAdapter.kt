/*
 * Binds a list of feed items into RecyclerView rows, each showing an optional image and a title.
 * Every bind resets the icon's visibility in both branches, because recycled rows would otherwise
 * keep the previous item's icon state. Every bind also attaches a new listener that forwards the
 * row's item and this adapter to the constructor callback. The items var is read on each bind and
 * count.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import butterknife.bindView

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Lists items one row per item. A tap passes that item and this adapter to clickListener.
 */
class FeedItemAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        var items: List<FeedItem>,
        private val clickListener: (FeedItem, FeedItemAdapter) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FeedItemViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates FeedItemViewHolder.
        val holderItem = holder as FeedItemViewHolder
        val item = items[position]
        if (item.image == null) {
            holderItem.icon.visibility = View.GONE
        } else {
            holderItem.icon.visibility = View.VISIBLE
            ImageLoader.with(activity).placeholder(R.drawable.light_gray_box).load(item.image).into(holderItem.icon)
        }
        holderItem.titleText.text = item.title
        holderItem.itemView.setOnClickListener(ItemClickListener(item))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The item is captured at bind time, so a tap reports whatever item the row last displayed.
     */
    private inner class ItemClickListener constructor(private val item: FeedItem) : View.OnClickListener {
        override fun onClick(view: View) {
            clickListener(item, this@FeedItemAdapter)
        }
    }

    class FeedItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.source_profile_search_result, parent, false)) {

        val icon: ImageView by bindView(R.id.result_icon)
        val titleText: UsernameTextView by bindView(R.id.title_text)
    }
}
