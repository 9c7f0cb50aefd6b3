// Stand-in: the Kotlin view-binding delegates that the code calls (bindView, bindViews, bindDimen);
// no registry serves them. Each looks its view or dimension up on first access and fails loudly
// when the id is missing.
package butterknife

import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = Lazy { view, property -> view.find(id, property) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        Lazy { holder, property -> holder.itemView.find(id, property) }

fun <V : View> View.bindViews(vararg ids: Int): ReadOnlyProperty<View, List<V>> =
        Lazy { view, property -> ids.map { view.find<V>(it, property) } }

fun View.bindDimen(id: Int): ReadOnlyProperty<View, Int> = Lazy { view, _ -> view.resources.getDimensionPixelSize(id) }

@Suppress("UNCHECKED_CAST")
private fun <V : View> View.find(id: Int, property: KProperty<*>): V =
        findViewById<View>(id) as V? ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")

private class Lazy<in T, out V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private var value: Any? = null
    private var initialized = false

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (!initialized) {
            value = initializer(thisRef, property)
            initialized = true
        }
        return value as V
    }
}
