package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.TextView

/**
 * A toggle (e.g. an up or down vote) that takes on its checked look (its colours' checked state)
 * when checked. A click does not toggle it: its owner sets the state.
 */
class FLChameleonToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : TextView(context, attrs, defStyleAttr), Checkable {

    private var checked = false

    override fun isChecked() = checked

    override fun setChecked(checked: Boolean) {
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) {
            mergeDrawableStates(state, CHECKED)
        }
        return state
    }

    private companion object {
        val CHECKED = intArrayOf(android.R.attr.state_checked)
    }
}
