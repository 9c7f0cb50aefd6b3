package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A container whose subclasses measure and place their children themselves, in onMeasure and
 * onLayout, with the helpers below. Children get margin params (so measureChildWithMargins works
 * on them). A gone child takes no room: it is not measured or placed and its size counts as 0.
 * Sizes given and returned here include the child's margins.
 */
abstract class MeasuredContainerView : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    /** Measures the child within the given specs, as its layout params ask, less its margins. */
    protected fun measureView(view: View, widthSpec: Int, heightSpec: Int) {
        if (view.visibility != View.GONE) {
            val lp = view.layoutParams as MarginLayoutParams
            view.measure(getChildMeasureSpec(widthSpec, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(heightSpec, lp.topMargin + lp.bottomMargin, lp.height))
        }
    }

    protected fun measuredHeightOf(view: View): Int {
        val lp = view.layoutParams as MarginLayoutParams
        return if (view.visibility == View.GONE) 0 else view.measuredHeight + lp.topMargin + lp.bottomMargin
    }

    protected fun measuredWidthOf(view: View): Int {
        val lp = view.layoutParams as MarginLayoutParams
        return if (view.visibility == View.GONE) 0 else view.measuredWidth + lp.leftMargin + lp.rightMargin
    }

    /** Places the child's top edge (margin included) at [top], across [left]..[right] by [gravity]; returns its height. */
    protected fun layoutFromTop(view: View, top: Int, left: Int, right: Int, gravity: Int): Int {
        val lp = view.layoutParams as MarginLayoutParams
        return place(view, xFor(view, left, right, gravity), top + lp.topMargin, measuredHeightOf(view))
    }

    /** Places the child's bottom edge (margin included) at [bottom]; returns its height. */
    protected fun layoutFromBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int): Int {
        val lp = view.layoutParams as MarginLayoutParams
        return place(view, xFor(view, left, right, gravity), bottom - lp.bottomMargin - view.measuredHeight, measuredHeightOf(view))
    }

    /** Places the child's left edge (margin included) at [left], across [top]..[bottom] by [gravity]; returns its width. */
    protected fun layoutLeftToRight(view: View, left: Int, top: Int, bottom: Int, gravity: Int): Int {
        val lp = view.layoutParams as MarginLayoutParams
        return place(view, left + lp.leftMargin, yFor(view, top, bottom, gravity), measuredWidthOf(view))
    }

    /** Places the child's right edge (margin included) at [right]; returns its width. */
    protected fun layoutRightToLeft(view: View, right: Int, top: Int, bottom: Int, gravity: Int): Int {
        val lp = view.layoutParams as MarginLayoutParams
        return place(view, right - lp.rightMargin - view.measuredWidth, yFor(view, top, bottom, gravity), measuredWidthOf(view))
    }

    private fun place(view: View, x: Int, y: Int, size: Int): Int {
        if (view.visibility != View.GONE) {
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }
        return size
    }

    private fun xFor(view: View, left: Int, right: Int, gravity: Int): Int {
        val lp = view.layoutParams as MarginLayoutParams
        return when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.RIGHT -> right - lp.rightMargin - view.measuredWidth
            Gravity.CENTER_HORIZONTAL -> left + (right - left - measuredWidthOf(view)) / 2 + lp.leftMargin
            else -> left + lp.leftMargin
        }
    }

    private fun yFor(view: View, top: Int, bottom: Int, gravity: Int): Int {
        val lp = view.layoutParams as MarginLayoutParams
        return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> bottom - lp.bottomMargin - view.measuredHeight
            Gravity.CENTER_VERTICAL -> top + (bottom - top - measuredHeightOf(view)) / 2 + lp.topMargin
            else -> top + lp.topMargin
        }
    }
}
