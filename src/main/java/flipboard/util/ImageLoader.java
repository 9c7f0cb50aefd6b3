package flipboard.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import flipboard.io.ConnectivityMonitor;
import flipboard.model.Image;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The app's image loader: {@code ImageLoader.with(context)...load(url).into(view)}. Images come
 * from http(s) urls (through the app's OkHttp client), content:// and file:// uris or file paths,
 * and are decoded with BitmapFactory on the I/O scheduler; the placeholder shows until the image
 * arrives, and stays when it cannot be loaded. Decoded images are kept in a memory cache sized to
 * an eighth of the heap (in KB).
 */
public class ImageLoader {

    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    /** The load each view waits for; a new load into the view cancels it. Main thread only. */
    private static final Map<ImageView, Subscription> pending = new WeakHashMap<>();

    /** Drops every image in the memory cache, e.g. to free memory after an OutOfMemoryError. */
    public static void clearMemoryCache() {
        memoryCache.evictAll();
    }

    public static Request with(Context context) {
        return new Request(context);
    }

    /** One image to load; each step returns the same request, so the steps go in any order. */
    public static class Request {
        private final Context context;
        private String url;
        private int placeholderRes;
        private Drawable placeholder;
        private boolean circleCrop;
        private boolean fit;

        Request(Context context) {
            this.context = context;
        }

        public Request load(String url) {
            this.url = url;
            return this;
        }

        public Request load(Image image) {
            return load(image != null ? image.image : null);
        }

        /** Shown until the image arrives, and instead of it when there is none. */
        public Request placeholder(int drawableRes) {
            placeholderRes = drawableRes;
            placeholder = null;
            return this;
        }

        public Request placeholder(Drawable drawable) {
            placeholder = drawable;
            placeholderRes = 0;
            return this;
        }

        /** Crops the image to the largest circle in its middle. */
        public Request circleCrop() {
            circleCrop = true;
            return this;
        }

        /** Loads the image as a still bitmap (the only kind this loader makes). */
        public Request asBitmap() {
            return this;
        }

        /** Decodes the image no larger than needed for the target view's size (once laid out). */
        public Request fit() {
            fit = true;
            return this;
        }

        /**
         * Shows the image in the view, replacing whatever load the view waited for. Without a url,
         * only the placeholder shows (or nothing).
         */
        public void into(final ImageView view) {
            Subscription previous = pending.remove(view);
            if (previous != null) {
                previous.unsubscribe();
            }
            int width = fit ? view.getWidth() : 0;
            int height = fit ? view.getHeight() : 0;
            final String key = url + "|" + width + "x" + height + (circleCrop ? "|circle" : "");
            Bitmap cached = url != null ? memoryCache.get(key) : null;
            if (cached != null) {
                view.setImageBitmap(cached);
                return;
            }
            if (placeholder != null) {
                view.setImageDrawable(placeholder);
            } else if (placeholderRes != 0) {
                view.setImageResource(placeholderRes);
            } else {
                view.setImageDrawable(null);
            }
            if (url == null) {
                return;
            }
            Subscription subscription = bitmap(width, height, false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> {
                        pending.remove(view);
                        memoryCache.put(key, bitmap);
                        view.setImageBitmap(bitmap);
                    }, error -> pending.remove(view));
            if (!subscription.isUnsubscribed()) {
                pending.put(view, subscription);
            }
        }

        /**
         * The image decoded and scaled to fill exactly width x height (cropped in the middle
         * where the proportions differ), on subscription; an error when it cannot be read or
         * decoded. It runs on the subscriber's scheduler. The image is kept in the memory cache,
         * so the same image at the same size is read once (e.g. the widget loads its images ahead,
         * then shows them).
         */
        public Observable<Bitmap> asBitmapObservable(int width, int height) {
            final String key = url + "|" + width + "x" + height + (circleCrop ? "|circle" : "") + "|exact";
            final Observable<Bitmap> load = bitmap(width, height, true).doOnNext(bitmap -> memoryCache.put(key, bitmap));
            return Observable.defer(() -> {
                Bitmap cached = memoryCache.get(key);
                return cached != null ? Observable.just(cached) : load;
            });
        }

        private Observable<Bitmap> bitmap(final int width, final int height, final boolean exact) {
            final String url = this.url;
            final boolean circle = circleCrop;
            return Observable.fromCallable(() -> {
                Bitmap bitmap = decode(read(context, url), width, height);
                if (exact) {
                    bitmap = centerCrop(bitmap, width, height);
                }
                return circle ? circle(bitmap) : bitmap;
            });
        }
    }

    private static byte[] read(Context context, String url) throws IOException {
        if (url == null) {
            throw new IOException("No image url");
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            okhttp3.Request request = ConnectivityMonitor.newRequestBuilder().url(url).build();
            try (Response response = ConnectivityMonitor.getClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("Image " + url + ": HTTP " + response.code());
                }
                return body.bytes();
            }
        }
        InputStream in;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            in = context.getContentResolver().openInputStream(uri);
        } else {
            in = new FileInputStream(url);
        }
        if (in == null) {
            throw new IOException("Cannot open " + url);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Decodes the bytes, subsampled by the largest power of two that keeps the image at least
     * width x height (0 = no limit).
     */
    private static Bitmap decode(byte[] bytes, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not a decodable image");
        }
        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            throw new IOException("Not a decodable image");
        }
        return bitmap;
    }

    /** Scales the bitmap to cover width x height and crops what sticks out on either side. */
    private static Bitmap centerCrop(Bitmap source, int width, int height) {
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int scaledWidth = Math.max(width, Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }

    private static Bitmap circle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
