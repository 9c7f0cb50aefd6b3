package flipboard.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import flipboard.io.ConnectivityMonitor;
import flipboard.service.FlipboardManager;

import java.util.UUID;

/**
 * The application (named in the manifest): on start it makes the FlipboardManager and watches the
 * device's network. Also the application context and the facts about the app and the device that
 * requests carry, set up by FlipboardManager.create before anything reads them.
 */
public class AppContext extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        FlipboardManager.create(this);
        ConnectivityMonitor.INSTANCE.watchNetwork(this);
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** A random id made on first use and kept in the settings, so it lasts as long as the install. */
    public static synchronized String getDeviceUuid() {
        SharedPreferences prefs = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        String uuid = prefs.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    private static PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        String name = packageInfo().versionName;
        return name != null ? name : "";
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    /** The diagonal of the screen in inches. */
    public static double getScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }
}
