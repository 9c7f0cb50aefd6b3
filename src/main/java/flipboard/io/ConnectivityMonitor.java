package flipboard.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import flipboard.app.AppContext;
import flipboard.toolbox.Notifier;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageTracker;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Observable;

/**
 * The app's network access: one shared OkHttpClient for every request to the server, and what
 * can be read from the device's network state.
 */
public class ConnectivityMonitor extends Notifier<ConnectivityMonitor, Boolean, Object> {

    /** The one monitor, where listeners for network changes (true: connected) register. */
    public static final ConnectivityMonitor INSTANCE = new ConnectivityMonitor();

    private static OkHttpClient client;

    /** Watches the device's network from the app's start: each change is told to the listeners. */
    public void watchNetwork(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyObservers(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false), null);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A request that fails in a way the server or the network explains; the message says how. */
    public static class ApiException extends IOException {
        public ApiException(String message) {
            super(message);
        }
    }

    /** The shared client, made on first use, so all requests share one connection pool. */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** Every request to the server starts here; the callers add the url, headers and body. */
    public static Request.Builder newRequestBuilder() {
        return new Request.Builder();
    }

    /**
     * The body of the server's answer, whatever its status code: the callers check the code.
     * Server answers are JSON, so an answer without a body or with a body of another type (a
     * proxy's or portal's page) is closed and raises an ApiException.
     */
    public static InputStream getBodyStream(Response response) throws ApiException {
        ResponseBody body = response.body();
        MediaType type = body != null ? body.contentType() : null;
        if (body == null || (type != null && !type.subtype().contains("json"))) {
            response.close();
            throw new ApiException("Unexpected response from flap: " + response.code() + " " + type);
        }
        return body.byteStream();
    }

    /** The id the server gave its log of this request (header "X-Log-Id"), or null. */
    public static String getLogId(Response response) {
        return response.header("X-Log-Id");
    }

    /**
     * The id of the background job the requests run for. No job scheduler runs requests in this
     * app, so there is none: buildAuthUrl then sends "jobid=null".
     */
    public static String getJobId() {
        return null;
    }

    /**
     * Whether background network use is paused: the system restricts this app's background data
     * (Data Saver) and the active network is metered. Fetches the user did not ask for wait.
     */
    public static boolean isPaused() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.isActiveNetworkMetered()
                && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /**
     * Times a stream from its subscription until it ends, and tracks the time under the name (a
     * timing usage event, as FlapClient tracks its fetches).
     */
    public static <T> Observable.Transformer<T, T> createTrace(final String name) {
        return observable -> Observable.defer(() -> {
            long start = System.currentTimeMillis();
            return observable.doOnTerminate(() -> UsageTracker.track(UsageEvent.EventAction.timing, name,
                    null, null, null, null, null, System.currentTimeMillis() - start));
        });
    }
}
