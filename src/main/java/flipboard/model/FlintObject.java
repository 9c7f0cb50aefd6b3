package flipboard.model;

/** The answer of a URL request (ad and usage URLs). */
public class FlintObject {
}
