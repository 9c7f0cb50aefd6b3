/*
 * Shows one suggested section as a row, with an avatar on the left, a title and subtitle beside it
 * and a follow button on the right. setItem fills the views from a ConfigSection. When the section
 * has a remote id, setItem also wires the follow button and a row click that opens the section.
 * onMeasure sizes the avatar and the button first, so the text gets only the width left between
 * them, and onLayout places the children in the same left and right order. The child views and
 * dimensions are reached through the delegated properties declared at the end of the class.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import butterknife.bindDimen
import butterknife.bindView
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

class FollowDiscoveryListItemView : MeasuredContainerView {
    private val titleDelegate = bindView<TextView>(R.id.follow_discovery_list_item_title)
    private val subtitleDelegate = bindView<TextView>(R.id.follow_discovery_list_item_subtitle)
    private val avatarDelegate = bindView<FLMediaView>(R.id.follow_discovery_list_item_avatar)
    private val followButtonDelegate = bindView<FollowButton>(R.id.follow_discovery_list_item_follow_button)

    private val avatarSizeDelegate = bindDimen(R.dimen.search_row_magazine_icon_width)
    private val borderThicknessDelegate = bindDimen(R.dimen.facepile_border_thickness)

    /**
     * The ids bound above are looked up among the children added by this inflation, so the
     * delegated views can only be read after it.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    /**
     * The title and avatar are always set. The follow button and the row click are set only when
     * remoteid is non-null.
     */
    fun setItem(configSection: ConfigSection) {
        titleView.text = configSection.title
        subtitleView.setTextOrGone(configSection.description)
        AvatarLoader.loadAvatar(context, configSection.title, configSection.imageURL, avatarView, avatarSize, borderThicknessPx)
        configSection.remoteid?.toString()?.let {
            // Uses the Section the user already has with this id if one exists, or else builds one
            // from the ConfigSection. The same object backs both the follow button and the click
            // that opens it.
            val section = FlipboardManager.instance.user.getSectionById(it) ?: Section(configSection)
            followButton.setFrom("follow_discovery")
            followButton.setSection(section)
            setOnClickListener { SectionOpener.openSection(context, section, "follow_discovery") }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureView(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureView(followButton, widthMeasureSpec, heightMeasureSpec)
        // The sum is passed as used width, so the text gets what is left. For example, with a 48
        // px avatar and a 96 px button, 144 px is taken from the row width before the title and
        // subtitle are measured.
        val horizontalSpaceUsed = measuredWidthOf(avatarView) + measuredWidthOf(followButton)

        measureChildWithMargins(titleView, widthMeasureSpec, horizontalSpaceUsed, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, horizontalSpaceUsed, heightMeasureSpec, 0)

        // The height is the padding plus the tallest of the avatar, the stacked title and
        // subtitle, and the button. For example, an avatar of 48, text of 20+16=36 and a button of
        // 32 give 48, and with 16 of padding the row is 64.
        val verticalPadding = paddingTop + paddingBottom
        val height = verticalPadding + Math.max(measuredHeightOf(avatarView),
                Math.max(measuredHeightOf(titleView) + measuredHeightOf(subtitleView), measuredHeightOf(followButton)))

        // The width is the spec size whatever the spec mode is.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val horizontalBounds = Pair<Int, Int>(paddingLeft, right - left - paddingRight)
        val verticalBounds = Pair<Int, Int>(paddingTop, bottom - top - paddingBottom)
        // Title and subtitle start right of the avatar; the follow button is aligned to the right edge.
        val textLeft = horizontalBounds.first + layoutLeftToRight(avatarView, horizontalBounds.first, verticalBounds.first, verticalBounds.second, Gravity.TOP)
        layoutLeftToRight(titleView, textLeft, verticalBounds.first, verticalBounds.second, Gravity.TOP)
        // The title is pinned to the top of the bounds and the subtitle to the bottom, so they
        // stack inside the height computed in onMeasure.
        layoutLeftToRight(subtitleView, textLeft, verticalBounds.first, verticalBounds.second, Gravity.BOTTOM)
        layoutRightToLeft(followButton, horizontalBounds.second, verticalBounds.first, verticalBounds.second, Gravity.TOP)
    }

    private val titleView: TextView by titleDelegate
    private val subtitleView: TextView by subtitleDelegate
    private val avatarView: FLMediaView by avatarDelegate
    private val followButton: FollowButton by followButtonDelegate
    private val avatarSize: Int by avatarSizeDelegate
    private val borderThicknessPx: Int by borderThicknessDelegate
}
