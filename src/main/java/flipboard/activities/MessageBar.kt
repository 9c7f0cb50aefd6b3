package flipboard.activities

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.util.Util

/**
 * A bar along the bottom of an activity's content: a spinner or progress while work runs, or a
 * short message (an error or a confirmation) that hides itself after [MESSAGE_MILLIS]. It is added
 * to the content on first use.
 */
class MessageBar(private val activity: Activity) {
    private val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
    private val textView = TextView(activity)
    private val hideRunnable = Runnable { bar.visibility = View.GONE }
    private val bar: LinearLayout by lazy {
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (12 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(progressBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(textView)
            textView.setTextColor(Color.WHITE)
            visibility = View.GONE
            activity.findViewById<ViewGroup>(android.R.id.content).addView(this,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
    }

    /** The text shown now, or null while the bar is hidden or shows only progress. */
    val message: CharSequence?
        get() = if (bar.visibility == View.VISIBLE && textView.visibility == View.VISIBLE) textView.text else null

    /** Whether progress shows now. */
    val isShowingProgress: Boolean
        get() = bar.visibility == View.VISIBLE && progressBar.visibility == View.VISIBLE

    fun showError(message: String) {
        showMessage(message, ERROR_COLOR)
    }

    /** Shows [progress] of [max]; with max 0 the amount is unknown, and the bar runs indeterminate. */
    fun showProgress(progress: Int, max: Int) {
        bar.removeCallbacks(hideRunnable)
        progressBar.isIndeterminate = max <= 0
        if (max > 0) {
            progressBar.max = max
            progressBar.progress = progress
        }
        progressBar.visibility = View.VISIBLE
        textView.visibility = View.GONE
        bar.setBackgroundColor(PROGRESS_COLOR)
        bar.visibility = View.VISIBLE
    }

    /** Hides the progress, if that is what shows; a message stays until its time is up. */
    fun hideProgress() {
        if (isShowingProgress) {
            bar.visibility = View.GONE
        }
    }

    /** Tells the outcome of the work the bar showed progress for. */
    fun submitEvent(result: Util.BasicMessageEventResult) {
        when (result) {
            Util.BasicMessageEventResult.Success -> showMessage(activity.getString(R.string.message_bar_success), SUCCESS_COLOR)
        }
    }

    private fun showMessage(message: String, color: Int) {
        bar.removeCallbacks(hideRunnable)
        textView.text = message
        textView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        bar.setBackgroundColor(color)
        bar.visibility = View.VISIBLE
        bar.postDelayed(hideRunnable, MESSAGE_MILLIS)
    }

    companion object {
        const val MESSAGE_MILLIS = 3000L
        private val ERROR_COLOR = Color.rgb(183, 28, 28)
        private val SUCCESS_COLOR = Color.rgb(46, 125, 50)
        private val PROGRESS_COLOR = Color.rgb(66, 66, 66)
    }
}
