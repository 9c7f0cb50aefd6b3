package flipboard.json

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import java.io.InputStream
import java.io.InputStreamReader

/** Reads and writes JSON with one shared Gson. */
object JsonMapper {
    private val gson = Gson()

    /** Reads one JSON value from the stream, then closes it. */
    @JvmStatic
    fun <T> parse(input: InputStream, cls: Class<T>): T? {
        return InputStreamReader(input, Charsets.UTF_8).use { gson.fromJson(it, cls) }
    }

    /**
     * Reads the stream lazily as a sequence of [cls] values: either one top-level array of them,
     * or values one after another. The caller closes the iterator.
     */
    @JvmStatic
    fun <T> parseIterator(input: InputStream, cls: Class<T>): JsonIterator<T> {
        return JsonIterator(JsonReader(InputStreamReader(input, Charsets.UTF_8)), gson.getAdapter(cls))
    }

    @JvmStatic
    fun toJson(value: Any): String = gson.toJson(value)

    @JvmStatic
    fun <T> fromJson(bytes: ByteArray, cls: Class<T>): T? = gson.fromJson(String(bytes, Charsets.UTF_8), cls)
}
