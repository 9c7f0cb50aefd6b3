package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ClickableSpan;
import android.view.View;

import flipboard.app.AppContext;
import flipboard.toolbox.Listener;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.toolbox.ObservableUtil;
import flipboard.util.Callback;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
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

    private volatile User user;

    /** What the manager tells its listeners. */
    public enum Event {
        /** The user was replaced, so its sections (and its current section) are new. */
        RESET_SECTIONS
    }

    private final List<Listener<FlipboardManager, Event, Object>> listeners = new CopyOnWriteArrayList<>();

    /** Where the user last came into the app from, e.g. "widget" (see trackSource). */
    public static volatile String source;
    private Map<String, List<ConfigSection>> followDiscoveryRecommendations;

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

    /**
     * Hands the follow recommendations (section title to the sections recommended with that
     * section) to the callback on the main thread: fetched from the server on the first call, then
     * kept, so later calls (from the main thread) get them at once.
     */
    public void loadFollowDiscoveryRecommendations(Callback<Map<String, List<ConfigSection>>> callback) {
        if (followDiscoveryRecommendations != null) {
            callback.onResult(followDiscoveryRecommendations);
            return;
        }
        ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(ApiManager.getApi().followRecommendations()))
                .subscribe(recommendations -> {
                    followDiscoveryRecommendations = recommendations;
                    callback.onResult(recommendations);
                }, e -> log.warning("follow recommendations: %s", e));
    }

    public static SharedPreferences getPreferences() {
        return AppContext.getContext().getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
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

    /** The server asked for a new user: the user's id, sections, services and state are dropped. */
    public static synchronized void resetUserState() {
        DatabaseHandler.deleteAll("sections");
        DatabaseHandler.deleteAll("userstate");
        getPreferences().edit().remove("uid").remove("services").remove("read_later_services").apply();
        instance.user = new User();
        for (Listener<FlipboardManager, Event, Object> listener : instance.listeners) {
            listener.onEvent(instance, Event.RESET_SECTIONS, null);
        }
    }

    public void addListener(Listener<FlipboardManager, Event, Object> listener) {
        listeners.add(listener);
    }

    /** Background refreshes (e.g. the widget's) are off while the "refresh_disabled" setting is on. */
    public static boolean isRefreshDisabled() {
        return getPreferences().getBoolean("refresh_disabled", false);
    }

    /** Remembers where the user came into the app from, e.g. "widget". */
    public static void trackSource(String from) {
        source = from;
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

    /** The service as the bundled services.json describes it. */
    public static ConfigService findConfigService(String service) {
        return ServiceRegistry.getServices().get(service);
    }

    public static boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /** Runs on the main thread, after what is already queued there. */
    public void scheduleInMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The typeface of the row headers (content guide, content drawer); the code names no font of its own. */
    public Typeface getHeaderTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    /** A span that shows text as a link; a tap on it does nothing. */
    public ClickableSpan getLinkSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }
        };
    }

    /** Runs on the main thread after delayMillis. */
    public static void postDelayed(long delayMillis, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
