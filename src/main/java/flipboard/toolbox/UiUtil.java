package flipboard.toolbox;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Pair;

import java.io.File;
import java.io.IOException;

public class UiUtil {

    /**
     * The system's default user agent (the "http.agent" property, null if unset) and whether it
     * differs from the one the platform makes, e.g. "Dalvik/2.1.0 (Linux; U; Android 11; Pixel 5
     * Build/RQ3A)": true when something in the process has changed it.
     */
    public static Pair<String, Boolean> getUserAgent(Context context) {
        String userAgent = System.getProperty("http.agent");
        StringBuilder platform = new StringBuilder("Dalvik/").append(System.getProperty("java.vm.version"))
                .append(" (Linux; U; Android ").append(Build.VERSION.RELEASE.isEmpty() ? "1.0" : Build.VERSION.RELEASE);
        if ("REL".equals(Build.VERSION.CODENAME) && !Build.MODEL.isEmpty()) {
            platform.append("; ").append(Build.MODEL);
        }
        if (!Build.ID.isEmpty()) {
            platform.append(" Build/").append(Build.ID);
        }
        platform.append(")");
        return new Pair<>(userAgent, userAgent != null && !userAgent.contentEquals(platform));
    }

    /** The activity the context is or wraps (a view's context may be a wrapper), or null. */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Puts the text on the clipboard. */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * A new empty file in the directory dirName of the app's cache directory (made if missing),
     * or null when it cannot be created (or already exists).
     */
    public static File createFile(Context context, String dirName, String fileName) {
        File dir = new File(context.getCacheDir(), dirName);
        File file = new File(dir, fileName);
        try {
            if ((dir.isDirectory() || dir.mkdirs()) && file.createNewFile()) {
                return file;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
