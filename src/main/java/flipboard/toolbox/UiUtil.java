package flipboard.toolbox;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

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
}
