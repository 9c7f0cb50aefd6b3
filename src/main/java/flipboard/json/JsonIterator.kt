package flipboard.json

import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.IOException

/**
 * Iterates the values of a JSON stream, reading each one only when asked for. A JSON null gives a
 * null element. Read failures are thrown as they come (IOException for I/O and malformed JSON).
 * The reader is closed at the end of the stream, or by [close].
 */
class JsonIterator<T>(private val reader: JsonReader, private val adapter: TypeAdapter<T>) : Iterator<T?>, Closeable {
    private var started = false
    private var inArray = false
    private var closed = false

    init {
        // lenient, so several top-level values may follow one another
        reader.isLenient = true
    }

    override fun hasNext(): Boolean {
        if (closed) {
            return false
        }
        if (!started) {
            started = true
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                inArray = true
            }
        }
        val more = if (inArray) reader.hasNext() else reader.peek() != JsonToken.END_DOCUMENT
        if (!more) {
            close()
        }
        return more
    }

    override fun next(): T? {
        if (!hasNext()) {
            throw NoSuchElementException()
        }
        try {
            return adapter.read(reader)
        } catch (e: JsonParseException) {
            // a value of the wrong type, reported as the malformed stream it is
            throw IOException(e)
        }
    }

    override fun close() {
        if (!closed) {
            closed = true
            reader.close()
        }
    }
}
