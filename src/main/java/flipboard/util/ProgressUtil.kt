package flipboard.util

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import rx.Observable

object ProgressUtil {
    /**
     * The observable, with a spinner over [view] from when it is subscribed to until it ends or is
     * unsubscribed from. Subscribe on the main thread; the spinner covers the view's place in the
     * activity's content (it is left out when the view is in none).
     */
    @JvmStatic
    fun <T> withProgress(observable: Observable<T>, view: View): Observable<T> {
        var overlay: View? = null
        return observable
                .doOnSubscribe { overlay = showProgress(view) }
                .doOnUnsubscribe { overlay?.let { (it.parent as? ViewGroup)?.removeView(it) } }
    }

    private fun showProgress(view: View): View? {
        val content = view.rootView.findViewById<ViewGroup>(android.R.id.content) ?: return null
        val overlay = FrameLayout(view.context)
        // It takes the taps on the view while the work runs.
        overlay.isClickable = true
        overlay.addView(ProgressBar(view.context), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val viewAt = IntArray(2)
        val contentAt = IntArray(2)
        view.getLocationInWindow(viewAt)
        content.getLocationInWindow(contentAt)
        content.addView(overlay, FrameLayout.LayoutParams(view.width, view.height).apply {
            leftMargin = viewAt[0] - contentAt[0]
            topMargin = viewAt[1] - contentAt[1]
        })
        return overlay
    }
}
