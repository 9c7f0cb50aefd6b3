package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import flipboard.app.AppContext;
import flipboard.json.JsonMapper;
import flipboard.model.ConfigService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's one manager: the client of the server, with the current user. */
public class FlipboardManager extends FlapClient {
    public static FlipboardManager instance;

    /** One thread, so background work (e.g. saving sections) runs in the order it was asked for. */
    private static final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "background");
        thread.setDaemon(true);
        return thread;
    });
    private static List<ConfigService> configServices;

    private volatile User user;

    private FlipboardManager(Context context) {
        super(context);
        user = new User();
    }

    /**
     * Makes the manager for the app and sets {@link #instance}; a later call replaces it (a test
     * starts a new app). AppContext is set up first: FlapClient's fields read it.
     */
    public static FlipboardManager create(Context context) {
        AppContext.init(context);
        instance = new FlipboardManager(context.getApplicationContext());
        return instance;
    }

    public User getUser() {
        return user;
    }

    public static SharedPreferences getPreferences() {
        return AppContext.getContext().getSharedPreferences("flipboard_settings", 0);
    }

    /** The id of this install. */
    public static String getUdid() {
        return AppContext.getDeviceUuid();
    }

    /** The id of the current session with the server: made on first use, new after resetSession. */
    public static synchronized String getTuuid() {
        String tuuid = getPreferences().getString("tuuid", null);
        if (tuuid == null) {
            tuuid = UUID.randomUUID().toString();
            getPreferences().edit().putString("tuuid", tuuid).apply();
        }
        return tuuid;
    }

    public static synchronized void resetSession() {
        getPreferences().edit().remove("tuuid").apply();
    }

    /** The server asked for a new user: the user's id, sections and state are dropped. */
    public static synchronized void resetUserState() {
        DatabaseHandler.deleteAll("sections");
        DatabaseHandler.deleteAll("userstate");
        getPreferences().edit().remove("uid").apply();
        instance.user = new User();
    }

    /**
     * A remote id in the user's own namespace ("auth/..."). Such a feed is fetched for the user
     * only while the user has the section.
     */
    public static boolean isValidRemoteId(String remoteId) {
        return remoteId != null && remoteId.startsWith("auth/");
    }

    /** The service of a remote id: "auth/twitter/..." and "twitter/..." give "twitter". */
    static String serviceOf(String remoteId) {
        String id = remoteId.startsWith("auth/") ? remoteId.substring(5) : remoteId;
        int slash = id.indexOf('/');
        return slash >= 0 ? id.substring(0, slash) : id;
    }

    /** The user's own feed at a service other than flipboard needs the user's login there. */
    public static boolean requiresServiceLogin(String remoteId) {
        return remoteId.startsWith("auth/") && !Section.DEFAULT_SERVICE.equals(serviceOf(remoteId));
    }

    /** The services as the bundled services.json describes them. */
    public static synchronized ConfigService findConfigService(String service) {
        if (configServices == null) {
            configServices = new ArrayList<>();
            try (InputStream in = AppContext.getContext().getAssets().open("services.json")) {
                configServices.addAll(Arrays.asList(JsonMapper.parse(in, ConfigService[].class)));
            } catch (IOException e) {
                log.info("no bundled services.json: %s", e);
            }
        }
        for (ConfigService configService : configServices) {
            if (configService.id != null && configService.id.equals(service)) {
                return configService;
            }
        }
        return null;
    }

    public static boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /** Runs on the main thread after delayMillis. */
    public static void postDelayed(long delayMillis, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
