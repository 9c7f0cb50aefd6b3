package flipboard.toolbox.tracking

/** A view that reports, e.g. as a usage event, when it comes into view or leaves it. */
interface ViewTrackable {
    fun trackVisibility(visible: Boolean)
}
