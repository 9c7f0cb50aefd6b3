package flipboard.json

/** Base class of objects stored as JSON; their text form is their JSON. */
open class JsonSerializable {
    override fun toString(): String = JsonMapper.toJson(this)
}
