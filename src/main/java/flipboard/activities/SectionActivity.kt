package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.FeedItemAdapter
import flipboard.gui.community.FollowDiscoveryFourUpView
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.community.FollowDiscoveryOneUpView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.SectionItemView
import flipboard.json.JsonMapper
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Listener
import flipboard.toolbox.tracking.ViewTrackable

/**
 * The screen of one section, started by SectionOpener with the section's remote id: the user's
 * followed section with that id, or else a new one. It fetches the section and lists its items,
 * fetching more at the end of the list; a pagebox item ("pageboxList", "pageboxSingle" or
 * "pageboxGrid") shows that follow-recommendation card. A tap opens an item's comments, or plays
 * a video item ("video", its sourceURL).
 */
class SectionActivity : FlipboardActivity() {
    var section: Section? = null
        private set
    /** Where the section was opened from, e.g. "follow_discovery". */
    var navFrom: String? = null
        private set
    /** What the pageboxes report when they come into view. */
    val usageTracker = SectionViewUsageTracker()
    private lateinit var feedAdapter: FeedItemAdapter
    private val list by lazy { RecyclerView(this) }
    private val sectionListener = Listener<Section, Section.SectionChange, Any> { sender, change, _ ->
        if (change == Section.SectionChange.END_UPDATE) runOnUiThread {
            feedAdapter.items = sender.items
            list.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = findSection(intent.getStringExtra(EXTRA_SECTION_ID)!!)
        this.section = section
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        feedAdapter = FeedItemAdapter(this, section, section.items) { item, _ ->
            startActivity(if (item.isType("video")) Intent(this, VideoActivity::class.java).setData(Uri.parse(item.sourceURL))
                    else Intent(this, CommentsActivity::class.java).putExtra(EXTRA_SECTION_ID, section.tocSection.remoteid)
                            .putExtra(CommentsActivity.EXTRA_ITEM, JsonMapper.toJson(item)))
        }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = SectionAdapter(section)
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!recyclerView.canScrollVertically(1)) section.loadMore(false)
            }
        })
        setContentView(list)
        section.addListener(sectionListener)
        section.fetchNew(true)
    }

    override fun onDestroy() {
        section?.removeListener(sectionListener)
        super.onDestroy()
    }

    /** FeedItemAdapter's rows, with a pagebox item's card in place of its row. */
    private inner class SectionAdapter(private val section: Section) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = feedAdapter.itemCount

        override fun getItemViewType(position: Int) = PAGEBOX_LAYOUTS[feedAdapter.items[position].type] ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) return feedAdapter.onCreateViewHolder(parent, viewType)
            val card = layoutInflater.inflate(viewType, parent, false)
            when (card) {
                is FollowDiscoveryListView -> card.sectionViewUsageTracker = usageTracker
                is FollowDiscoveryOneUpView -> card.sectionViewUsageTracker = usageTracker
                is FollowDiscoveryFourUpView -> card.sectionViewUsageTracker = usageTracker
            }
            return object : RecyclerView.ViewHolder(card) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val card = holder.itemView as? SectionItemView ?: return feedAdapter.onBindViewHolder(holder, position)
            card.bind(section, feedAdapter.items[position])
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            (holder.itemView as? ViewTrackable)?.trackVisibility(true)
        }
    }

    companion object {
        const val EXTRA_SECTION_ID = "flipboard.extra.section_id"
        const val EXTRA_NAV_FROM = "flipboard.extra.nav_from"
        private val PAGEBOX_LAYOUTS = mapOf("pageboxList" to R.layout.item_follow_discovery_list,
                "pageboxSingle" to R.layout.item_follow_discovery_one_up, "pageboxGrid" to R.layout.item_follow_discovery_four_up)

        /** The user's followed section with this remote id, or else a new one. */
        fun findSection(remoteId: String) = FlipboardManager.instance.user.getSectionById(remoteId) ?: Section(TocSection(remoteId))
    }
}
