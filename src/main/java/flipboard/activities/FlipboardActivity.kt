package flipboard.activities

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.util.SparseArray

/**
 * The base of the app's screens: a support FragmentActivity that hands activity results to the
 * listener given with the request, and shows messages through its [messageBar] and [toastHelper].
 */
open class FlipboardActivity : FragmentActivity() {

    /** Gets the result of an activity started with [startActivityForResult] (intent, code, listener). */
    interface ActivityResultListener {
        fun onActivityResult(resultCode: Int, data: Intent?)
    }

    /** The listeners waiting for a result, by request code; each is called once. */
    private val resultListeners = SparseArray<ActivityResultListener>()

    /** A bar at the bottom of the screen for progress, errors and confirmations. */
    val messageBar: MessageBar by lazy { MessageBar(this) }

    val toastHelper: ToastHelper by lazy { ToastHelper(this) }

    fun startActivityForResult(intent: Intent, requestCode: Int, listener: ActivityResultListener) {
        resultListeners.put(requestCode, listener)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val listener = resultListeners.get(requestCode)
        if (listener != null) {
            resultListeners.remove(requestCode)
            listener.onActivityResult(resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /** Hides the progress that the message bar shows while work runs (see [MessageBar.showProgress]). */
    fun hideLoadingIndicator() {
        messageBar.hideProgress()
    }
}
