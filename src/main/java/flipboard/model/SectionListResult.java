package flipboard.model;

/** The server's answer to a lists request; handed to the caller as it is. */
public class SectionListResult {
}
