/*
 * Renders one recommendation as an avatar, title, subtitle and follow button, stacked in a column
 * that is centred vertically. bind fills the views from a ConfigSection. When the entry has a
 * remote id, bind points the follow button and a tap-to-open at a Section, and a follow click also
 * calls onFollow so the owning grid can react. onMeasure sizes the avatar as a square from the
 * height left over, capped by the width. onLayout centres the whole stack inside the padding.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import butterknife.bindView
import butterknife.bindDimen
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MeasuredContainerView
import flipboard.gui.section.AvatarLoader
import flipboard.model.ConfigSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.setTextOrGone
import flipboard.util.SectionOpener

class FollowDiscoveryGridItemView : MeasuredContainerView {

    /**
     * Each constructor inflates the same layout into this view, so the bindView lookups below find
     * their children.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_grid_item, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_grid_item, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_grid_item, this)
    }

    /**
     * ONE_UP hides the subtitle when the description is empty, while FOUR_UP sets the text
     * directly and never hides the view.
     */
    enum class GridItemStyle {
        ONE_UP,
        FOUR_UP
    }

    /**
     * Called with this cell whenever the follow button is clicked; when it is null, a click runs
     * no extra action.
     */
    var onFollow: ((FollowDiscoveryGridItemView) -> Unit)? = null

    private val titleView: TextView by bindView(R.id.follow_discovery_grid_item_title)
    private val subtitleView: TextView by bindView(R.id.follow_discovery_grid_item_subtitle)
    private val avatarView: FLMediaView by bindView(R.id.follow_discovery_grid_item_avatar)
    private val followButton: FollowButton by bindView(R.id.follow_discovery_grid_item_follow_button)
    private val avatarSize by bindDimen(R.dimen.section_simple_post_item_height)
    private val borderThicknessPx by bindDimen(R.dimen.facepile_border_thickness)

    fun bind(configSection: ConfigSection, type: GridItemStyle) {
        titleView.text = configSection.title
        when (type) {
            FollowDiscoveryGridItemView.GridItemStyle.ONE_UP -> subtitleView.setTextOrGone(configSection.description)
            FollowDiscoveryGridItemView.GridItemStyle.FOUR_UP -> subtitleView.setText(configSection.description)
        }
        AvatarLoader.loadAvatar(context, configSection.title, configSection.imageURL, avatarView, avatarSize, borderThicknessPx)

        // With a null remoteid, the follow button and click handler are not rewired and keep any
        // listeners from an earlier bind.
        configSection.remoteid?.toString()?.let { remoteId ->
            val section = FlipboardManager.instance.getUser().getSectionById(remoteId) ?: Section(configSection)
            followButton.setFrom("follow_discovery")
            followButton.setSection(section)
            followButton.setOnClickListener {
                onFollow?.invoke(this)
            }

            setOnClickListener {
                SectionOpener.openSection(context, section, "follow_discovery")
            }
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        var viewHeight = paddingTop + paddingBottom

        // The texts and the button are measured with the parent's specs unchanged. Only the avatar
        // gets an exact size.
        measureView(titleView, widthSpec, heightSpec)
        measureView(subtitleView, widthSpec, heightSpec)
        measureView(followButton, widthSpec, heightSpec)
        viewHeight += measuredHeightOf(titleView) + measuredHeightOf(subtitleView)

        // Example: height 400, padding 10 + 10, title 40, subtitle 30, button 60 leaves 400 − 150
        // = 250. A width of 300 caps the avatar at 300 × 0.4 = 120, so it is measured 120 by 120.
        val avatarSize = View.MeasureSpec.getSize(heightSpec).minus(viewHeight + measuredHeightOf(followButton)).coerceAtMost((View.MeasureSpec.getSize(widthSpec) * avatarRatio).toInt())
        val avatarSpec = View.MeasureSpec.makeMeasureSpec(avatarSize, View.MeasureSpec.EXACTLY)
        measureView(avatarView, avatarSpec, avatarSpec)

        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getSize(heightSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val blockHeight = measuredHeightOf(avatarView) + measuredHeightOf(titleView) + measuredHeightOf(subtitleView)
        // Half the height not taken by the padding, avatar, texts and button goes above the stack.
        // Example: height 400, padding 20 in total, block 190, button 60 gives (400 − 250 − 20) /
        // 2 = 65.
        val topGap = (b - t - (blockHeight + measuredHeightOf(followButton)) - (paddingBottom + paddingTop)) / 2
        val xStart = paddingLeft
        val xEnd = r - l - paddingRight
        var offset = paddingTop + topGap
        offset += layoutFromTop(avatarView, offset, xStart, xEnd, Gravity.CENTER)
        offset += layoutFromTop(titleView, offset, xStart, xEnd, Gravity.CENTER)
        offset += layoutFromTop(subtitleView, offset, xStart, xEnd, Gravity.CENTER)
        // The button goes directly under the subtitle, and the rest of the spare height falls
        // below it.
        layoutFromTop(followButton, offset, xStart, xEnd, Gravity.CENTER)
    }

    companion object {
        /**
         * The avatar side never exceeds this fraction of the cell's measured width.
         */
        private val avatarRatio =  0.4
    }
}
