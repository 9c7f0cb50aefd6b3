package flipboard.service

/** What the userMetadata item of one feed fetch told about the user, applied when the stream ends. */
class SyncState {
    /** The server's user state revision; 0 when none came. */
    var revision = 0
    /** The server gave the user a new id. */
    var newUserId = false
}
