package flipboard.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The app's image loader. Decoded images are kept in a memory cache sized to an eighth of the
 * heap (in KB).
 */
public class ImageLoader {

    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    /** Drops every image in the memory cache, e.g. to free memory after an OutOfMemoryError. */
    public static void clearMemoryCache() {
        memoryCache.evictAll();
    }
}
