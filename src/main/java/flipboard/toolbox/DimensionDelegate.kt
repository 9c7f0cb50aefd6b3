package flipboard.toolbox

import kotlin.reflect.KProperty

/** A read-write Int property (a size in pixels) that [compute] gives on first read, unless it was set before. */
class DimensionDelegate(private val compute: () -> Int) {
    private var value: Int? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Int = value ?: compute().also { value = it }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
        this.value = value
    }
}
