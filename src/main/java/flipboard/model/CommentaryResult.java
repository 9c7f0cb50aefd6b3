package flipboard.model;

/** The server's answer to a commentary or activity request; handed to the caller as it is. */
public class CommentaryResult {
}
