/*
 * Lays out a single row of avatars, each shifted right from the one before by the avatar size
 * minus the overlap, so that neighbours overlap. setFacePileList stores the list and reuses or
 * creates FLMediaView children up to the lesser of the list size and maxFaces. It loads an avatar
 * into each used child, hides the rest, and requests layout. onMeasure then hides any avatars that
 * do not fit the available width and sizes the view to the ones still shown. onLayout places the
 * visible children from the left padding, one spacing apart, and children are hidden but never
 * removed.
 */
package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import butterknife.bindDimen

import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.AvatarLoader
import flipboard.gui.MeasuredContainerView
import flipboard.toolbox.DimensionDelegate

/**
 * A group of avatars that are overlapping e.g.
 *
 * ```
 *   ( o  )
 *      (  o  )
 * ```
 *
 */
class OverlappingFacePileView : MeasuredContainerView {
    /**
     * Each default is read from a dimension resource in pixels, and the public var lets callers
     * set a different value.
     */
    private val avatarSizeDelegate = DimensionDelegate { resources.getDimensionPixelSize(R.dimen.facepile_avatar_size) }
    var avatarSize: Int by avatarSizeDelegate

    private val avatarOverlapDelegate = DimensionDelegate { resources.getDimensionPixelSize(R.dimen.facepile_overlap) }
    var avatarOverlap: Int by avatarOverlapDelegate

    private val borderThicknessDelegate = bindDimen(R.dimen.facepile_border_thickness)
    private val borderThicknessPx: Int by borderThicknessDelegate

    /**
     * This is the distance between the left edges of neighbouring avatars; for example, size 40
     * with overlap 10 gives 30.
     */
    private val avatarSpacing get() = avatarSize - avatarOverlap

    private var facePiles: List<FacePile> = emptyList()

    private val avatarViews: MutableList<FLMediaView> = mutableListOf()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxWidthPx = specWidth - paddingLeft - paddingRight
        // A negative width, when the padding exceeds the spec size, is treated as zero.
        val availableWidthPx = if (maxWidthPx < 0) 0 else maxWidthPx
        // check how many will fit into the overlap constraints e.g. if cropping is needed
        val widthPx: Int = availableWidthPx - avatarOverlap
        // The first avatar needs a full size and each further one needs one spacing; for example,
        // width 100, size 40 and overlap 10 give (100 - 10) / 30 = 3 avatars.
        val fittingCount: Int = widthPx / avatarSpacing

        val avatarCount = minOf(facePiles.size, maxFaces)
        avatarViews.indices.forEach { i ->
            val view = avatarViews[i]
            // Avatars past the fit (or past the list) are hidden here, and shown again by a later
            // wider measure.
            view.visibility = if (i < minOf(avatarCount, fittingCount)) VISIBLE else GONE
            if (view.visibility != GONE) {
                measureView(view, widthMeasureSpec, heightMeasureSpec)
            }
        }

        val shownCount = minOf(avatarCount, fittingCount)
        // For example, 3 shown with spacing 30 and size 40 give 100 plus horizontal padding; none
        // shown give the padding alone.
        val contentWidth = (if (shownCount > 0) (shownCount - 1) * avatarSpacing + avatarSize else 0) + paddingLeft + paddingRight
        // The height is always one avatar plus vertical padding, whatever heightMeasureSpec asks
        // for.
        val contentHeight = avatarSize + paddingTop + paddingBottom
        setMeasuredDimension(contentWidth, contentHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x: Int = paddingLeft
        val y: Int = paddingTop
        // This is measured from the view's own top, because layout coordinates are relative to
        // this container.
        val contentBottom: Int = b - t - paddingBottom

        avatarViews.indices.forEach { i ->
            val child: FLMediaView = avatarViews[i]
            if (child.visibility != GONE) {
                layoutLeftToRight(child, x, y, contentBottom, Gravity.CENTER)
                // x moves on only after a visible child, so hidden avatars leave no gap.
                x += avatarSpacing
            }
        }
    }

    fun setFacePileList(list: List<FacePile>) {
        facePiles = list
        val avatarsToShow = minOf(facePiles.size, maxFaces)
        // This is zero or negative when enough views already exist, so the loop below runs no
        // times and nothing is removed.
        val avatarsToCreate = avatarsToShow - avatarViews.size
        (0 until avatarsToCreate).forEach { _ ->
            val view = FLMediaView(context)
            view.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
            avatarViews.add(view)
            addView(view)
        }

        avatarViews.forEachIndexed { i, view ->
            val show = i < avatarsToShow
            if (show) {
                view.visibility = VISIBLE
                AvatarLoader.loadAvatar(context,
                        facePiles[i].displayName,
                        facePiles[i].imageUrl,
                        view,
                        avatarSize,
                        borderThicknessPx)

            } else {
                view.visibility = GONE
            }
        }
        // This makes onMeasure run again, which re-checks how many of the new avatars fit the
        // width.
        requestLayout()
    }

    class FacePile(val displayName: String,
                   val imageUrl: String?)

    companion object {
        /**
         * This caps how many avatar views are ever created or shown, however long the list is.
         */
        private var maxFaces = 20
    }
}
