package flipboard.gui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/** Gets the taps on a DialogBuilder's list items and positive button. */
open class DialogClickAdapter {
    open fun onItemSelected(dialog: DialogFragment, position: Int) {
    }

    open fun onPositiveClick(dialog: DialogFragment) {
    }
}

/** Gets the taps on the rows of a DialogBuilder's adapter. */
open class OptionDialogListener {
    /** Whether the option at [position] did something. */
    open fun onDialogOptionSelected(position: Int): Boolean = false
}

/**
 * A dialog put together from a title, a message, a list of items or the rows of an adapter, and a
 * positive and a negative button; shown with show(fragmentManager, tag). A tap on an item or the
 * positive button goes to the [DialogClickAdapter] and closes the dialog; a tap on an adapter's row
 * goes to the [OptionDialogListener], and the dialog stays open. The negative button only closes it.
 */
class DialogBuilder : DialogFragment() {
    @StringRes private var title = 0
    @StringRes private var message = 0
    @StringRes private var positiveButton = 0
    @StringRes private var negativeButton = 0
    private var items: Array<out CharSequence?>? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var listener: DialogClickAdapter? = null
    private var optionListener: OptionDialogListener? = null

    fun setTitle(@StringRes title: Int) {
        this.title = title
    }

    fun setMessage(@StringRes message: Int) {
        this.message = message
    }

    fun setPositiveButton(@StringRes text: Int) {
        positiveButton = text
    }

    fun setNegativeButton(@StringRes text: Int) {
        negativeButton = text
    }

    fun setItems(vararg items: CharSequence?) {
        this.items = items
    }

    fun setListener(listener: DialogClickAdapter) {
        this.listener = listener
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        this.adapter = adapter
    }

    fun setOptionListener(listener: OptionDialogListener) {
        optionListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
        if (title != 0) builder.setTitle(title)
        if (message != 0) builder.setMessage(message)
        items?.let {
            @Suppress("UNCHECKED_CAST")
            builder.setItems(it as Array<CharSequence>) { _, which -> listener?.onItemSelected(this, which) }
        }
        adapter?.let { adapter ->
            val list = RecyclerView(context)
            list.layoutManager = LinearLayoutManager(context)
            list.adapter = adapter
            // Each row, as it is attached, sends its taps to the option listener.
            list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    view.setOnClickListener {
                        val position = list.getChildAdapterPosition(view)
                        if (position != RecyclerView.NO_POSITION) {
                            optionListener?.onDialogOptionSelected(position)
                        }
                    }
                }

                override fun onChildViewDetachedFromWindow(view: View) {
                }
            })
            builder.setView(list)
        }
        if (positiveButton != 0) builder.setPositiveButton(positiveButton) { _, _ -> listener?.onPositiveClick(this) }
        if (negativeButton != 0) builder.setNegativeButton(negativeButton, null)
        return builder.create()
    }
}
