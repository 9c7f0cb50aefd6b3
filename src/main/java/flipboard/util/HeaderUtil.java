package flipboard.util;

public class HeaderUtil {

    /**
     * Leaves out the characters an HTTP header value may not hold (OkHttp accepts only tab and
     * printable ASCII), e.g. a device name with "é" or "™" in a user agent.
     */
    public static String sanitize(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\t' || (c >= ' ' && c < 0x7f)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
