package flipboard.util;

/**
 * A one-method callback with a result.
 */
public interface Callback<T> {
    void onResult(T result);
}
