/*
 * Shows the magazines an item was shared into as a row of tiles in a recycler view, and describes
 * that row to the comment adapter. bind rebuilds the tiles each time: each tile gets the
 * magazine's title and image and opens its section when tapped. The nested object carries the
 * magazine list to the adapter. It has the related-magazines row type and neither a comment nor a
 * result item.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.comments.CommentAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.Magazine
import flipboard.model.flapresponse.CommentaryObject
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.SectionOpener

/** The magazines the item was shared into, as tiles (image and title); a tap opens the magazine. */
class RelatedMagazinesHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val list: LinearLayout by bindView(R.id.related_magazines_list)

    fun bind(magazines: List<Magazine>) {
        // A recycled holder still has the tiles from its last bind, so binding 3 magazines and
        // then 2 would show 5 without this.
        list.removeAllViews()
        val inflater = LayoutInflater.from(itemView.context)
        for (magazine in magazines) {
            // A magazine without a section link gets no tile, since a tap would have nothing to
            // open, so 4 magazines with one missing link give 3 tiles.
            val link = magazine.sectionLink ?: continue
            val tile = inflater.inflate(R.layout.commentary_related_magazine, list, false)
            tile.findViewById<TextView>(R.id.related_magazine_title).text = magazine.title
            ImageLoader.with(itemView.context).load(magazine.imageURL).into(tile.findViewById<FLMediaView>(R.id.related_magazine_image))
            // Each tile's listener captures its own magazine's link, not the loop's last one.
            tile.setOnClickListener { SectionOpener.openSection(it.context, Section(link), "social_card") }
            list.addView(tile)
        }
    }

    /** Adapter entry for the related magazines row. */
    class RelatedMagazinesObject(val magazines: List<Magazine>) : CommentaryObject {
        override fun getCommentaryType() = CommentAdapter.TYPE_RELATED_MAGAZINES

        override fun getCommentaryResultItem(): CommentaryResult.Item? = null

        override fun getComment(): Commentary? = null
    }
}
