/*
 * Flattens content guide groups into one list of rows for a RecyclerView. Each group adds an
 * uppercased title header, then one row per section that either has a service or has a magazine or
 * profile feed type. Service rows use the source/profile layout and magazine or profile rows use
 * the magazine layout. Clicking either kind opens the item as a Section. The row list is built
 * once in init, so later changes to the groups are not reflected.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import butterknife.bindView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.flapresponse.ContentGuideGroup
import flipboard.model.flapresponse.ContentGuideItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.SectionOpener

/**
 * Adapter showing each content guide group as a header row followed by its source and magazine/profile items.
 */
internal class ContentGuideAdapter (private val activity: FlipboardActivity,
                                    private val groups: List<ContentGuideGroup>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids stored in each ContentGuideRow, returned by getItemViewType and mapped back to
     * holders in onCreateViewHolder.
     */
    private val headerType = 0
    private val serviceItemType = 1
    private val profileItemType = 2
    private val rows: List<ContentGuideRow>
    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    init {
        // Example: a group whose sections are a twitter service, a magazine and a topic feed
        // yields a header, a service row and a profile row. The topic feed has neither a service
        // nor a matching feed type, so it is dropped. A group with no matching sections still
        // yields its header.
        rows = groups.flatMap {
            val itemRows = it.sections.flatMap {
                // A section with a service always becomes a service row, even when its feed type
                // is magazine or profile.
                if (it.service != null) {
                    listOf(ContentGuideRow(null, serviceItemType, it))
                } else if (it.feedType.equals("magazine", false) || it.feedType.equals("profile", false)) {
                    listOf(ContentGuideRow(null, profileItemType, it))
                } else {
                    emptyList()
                }
            }
            listOf(ContentGuideRow(it.title, headerType, null)) + itemRows
        }
    }

    override fun getItemCount() = rows.size


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (holder is ContentGuideAdapter.HeaderViewHolder) {
            // The text size is set in pixels from a dimension resource on every bind.
            holder.title.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimensionPixelSize(R.dimen.row_header_text_smaller))
            holder.title.setTypeface(FlipboardManager.instance.headerTypeface)
            // toUpperCase uses the default locale; a null title leaves the text null.
            holder.title.text = row.title?.toUpperCase()
        } else if (holder is ContentGuideAdapter.SourceProfileViewHolder) {
            val item = row.item
            val context = inflater.context
            ImageLoader.with(context).circleCrop().placeholder(R.drawable.icon_profile_down).load(item?.image).into(holder.resultIcon)
            // Only twitter items get the tweet badge; it is explicitly hidden for other items
            // because holders are reused across rows.
            if (item?.service == "twitter") {
                holder.iconBadge.setAttribution(AttributionBadgeView.AttributionType.TWEET)
                holder.iconBadge.setVisibility(View.VISIBLE)
            } else {
                holder.iconBadge.setVisibility(View.GONE)
            }
            holder.titleText.setText(item?.title)
            holder.subTitleText.setText(item?.description)
            // Clicking an item that has no remoteid does nothing; see openSection.
            holder.itemView.setOnClickListener { if (item != null) openSection(item) }
        } else if (holder is ContentGuideAdapter.MagazineResultViewHolder) {
            val item = row.item
            val context = inflater.context
            ImageLoader.with(context).placeholder(R.drawable.light_gray_box).load(item?.image).into(holder.magazineImage)
            holder.titleText.setText(item?.title)
            holder.magazineMetrics.setText(item?.description)
            // The magazine layout's description and author views are hidden, and the item's
            // description goes into the metrics view instead.
            holder.descText.setVisibility(View.GONE)
            holder.authorName.setVisibility(View.GONE)
            holder.itemView.setOnClickListener { if (item != null) openSection(item) }
        }
    }

    /**
     * Builds a Section from the item's remote id, feed type, title, service and image URL and
     * opens it with the fast_section_switcher source string; an item without a remoteid is
     * ignored.
     */
    fun openSection(item: ContentGuideItem) {
        if (item.remoteid != null) {
            val section = Section(item.remoteid, item.feedType, item.title, item.service, item.image?.image, false)
            SectionOpener.openSection(activity, section, "fast_section_switcher")
        }
    }

    /**
     * Returns the type stored when the rows were built, and that type picks the holder in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = rows[position].type

    /**
     * Rows use only the three types above; another type is an error.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
       return if (viewType == headerType) {
            ContentGuideAdapter.HeaderViewHolder(parent)
        } else if (viewType == serviceItemType) {
            ContentGuideAdapter.SourceProfileViewHolder(parent)
        } else if (viewType == profileItemType) {
            ContentGuideAdapter.MagazineResultViewHolder(parent)
        } else throw IllegalArgumentException("Unknown view type $viewType")
    }

    /**
     * A header row has a title and no item; item rows have an item and a null title.
     */
    internal class ContentGuideRow(val title: String?, val type: Int, val item: ContentGuideItem?)

    class SourceProfileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.source_profile_search_result, parent, false)) {
        /**
         * bindView looks up each view lazily, on the first access to its property.
         */
        val resultIcon: ImageView by bindView(R.id.result_icon)
        val iconBadge: AttributionBadgeView by bindView(R.id.result_icon_badge)
        val titleText: UsernameTextView by bindView(R.id.title_text)
        val subTitleText: FLStaticTextView by bindView(R.id.sub_title_text)

    }

    class MagazineResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.magazine_search_result, parent, false)) {
        val magazineImage: FLMediaView by bindView(R.id.magazine_image)
        val descText: FLTextView by bindView(R.id.desc_text)
        val authorName: FLStaticTextView by bindView(R.id.author_name)
        val titleText: FLStaticTextView by bindView(R.id.title_text)
        val magazineMetrics: FLStaticTextView by bindView(R.id.magazine_metrics)
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.content_drawer_row_header, parent, false)) {
        val title: FLTextView by bindView(R.id.title)
    }
}
