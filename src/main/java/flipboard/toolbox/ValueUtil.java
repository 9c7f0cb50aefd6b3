package flipboard.toolbox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/** Reads typed values out of the maps a JSON answer is parsed into, and small value checks. */
public class ValueUtil {
    private static Object get(Map<String, Object> map, String key) {
        return map == null ? null : map.get(key);
    }

    /** The value if it is a Boolean, else the default. */
    public static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = get(map, key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static String getString(Map<String, Object> map, String key) {
        Object value = get(map, key);
        return value == null ? null : value.toString();
    }

    /** The value if it is a map (a JSON object), else null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        Object value = get(map, key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Null-safe equals: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The SHA-256 digest of the UTF-8 text, as lower-case hex. */
    public static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
