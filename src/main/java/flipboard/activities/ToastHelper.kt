/*
 * Wraps Toast for error text; each showError call makes and shows a new long toast.
 */
package flipboard.activities

import android.content.Context
import android.widget.Toast

/** Shows short messages as toasts. */
class ToastHelper(private val context: Context) {
    fun showError(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
