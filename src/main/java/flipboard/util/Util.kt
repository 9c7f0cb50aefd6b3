package flipboard.util

object Util {
    /** The outcome of a piece of work that a message bar reports. */
    enum class BasicMessageEventResult {
        Success
    }
}
