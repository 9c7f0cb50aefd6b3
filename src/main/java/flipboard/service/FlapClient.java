/*
 * Builds authenticated flap URLs and runs the client's requests against them. Each request is a
 * BaseRequest subclass whose configure step stores its parameters and calls start; start moves
 * execute onto the RxJava io scheduler, which makes a blocking OkHttp call and hands the result to
 * a callback. buildAuthUrl joins the current baseUrl and the user, device, version and locale
 * fields with each request's own pairs from appendParams. SectionFetch queues sections, posts one
 * updateFeed call, routes the streamed FeedItems to each section's listener, and ends in finish,
 * which releases the sections and saves user state. Running fetches sit in activeSectionFetches,
 * so cancelUpdates can flag all fetches of one user.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;

import rx.Observable;

import flipboard.app.AppContext;
import flipboard.experiment.ExperimentManager;
import flipboard.gui.section.StoryBoardHelper;
import flipboard.io.ConnectivityMonitor;
import flipboard.json.JsonIterator;
import flipboard.json.JsonMapper;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.FlintObject;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.SearchResultStream;
import flipboard.model.SectionListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserState;
import flipboard.toolbox.StringFormatUtil;
import flipboard.toolbox.UiUtil;
import flipboard.toolbox.UrlEncoder;
import flipboard.toolbox.ValueUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageTracker;
import flipboard.util.Callback;
import flipboard.util.DebugLog;
import flipboard.util.HeaderUtil;
import flipboard.util.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the per-process identity strings, the base url and the list of running section fetches.
 * The request classes are inner classes, so their execute methods read these fields and call
 * buildAuthUrl through the enclosing instance.
 */
public class FlapClient {

    /**
     * When log.enabled is false, SectionFetch.finish skips gathering and printing its timing
     * statistics.
     */
    public static final DebugLog log = DebugLog.create("flap");

    /**
     * This cast runs at construction, so FlapClient can only be instantiated as a
     * FlipboardManager. Any other instance throws ClassCastException.
     */
    public final FlipboardManager flapService = (FlipboardManager) this;

    /**
     * Lazily built caches. Null means the value has not been computed yet, so each getter fills
     * its value on first use and returns the same string afterwards. Only clientVersion can be
     * reset, through clearClientVersion.
     */
    private String clientVersion;
    private String deviceModel;
    private String deviceInfo;

    /**
     * RetryingRequest uses it to look up the user agent on every attempt.
     */
    final Context context;
    /**
     * Read once when the client is created. It is the first part of the string built by
     * getDeviceInfo.
     */
    public final String deviceUuid = AppContext.getDeviceUuid();

    /**
     * Fetches that have been constructed and are not yet finished or cancelled. Every change
     * happens while synchronized on the list itself: the SectionFetch constructor adds, finish
     * removes a fetch that was not cancelled, and cancelUpdates removes the fetches it cancels.
     */
    final List<SectionFetch> activeSectionFetches = new ArrayList<>();

    /**
     * Joins the device uuid, manufacturer, model and SDK level with hyphens, for example
     * uuid-maker-model-28 on SDK 28. buildAuthUrl and buildUrl send it URL-encoded as the device
     * parameter.
     */
    public final String getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = StringFormatUtil.format("%s-%s-%s-%s",
                  deviceUuid, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT);
        }
        return deviceInfo;
    }

    /**
     * Manufacturer and model joined by one hyphen, without the uuid and SDK level that
     * getDeviceInfo adds.
     */
    public final String getDeviceModel() {
        if (deviceModel == null) {
            deviceModel = StringFormatUtil.format("%s-%s",
                  Build.MANUFACTURER, Build.MODEL);
        }
        return deviceModel;
    }

    /**
     * Keeps the version name up to its first space and appends a dot and the version code. The
     * name "4.2.1 beta" with code 4210 gives "4.2.1.4210". A name that starts with a space is kept
     * whole, because only an index above zero is cut.
     */
    public final String getClientVersion() {
        if (clientVersion == null) {
            String versionName = AppContext.getVersionName();
            int i = versionName.indexOf(' ');
            if (i > 0) {
                versionName = versionName.substring(0, i);
            }
            clientVersion = versionName + "." + AppContext.getVersionCode();
        }
        return clientVersion;
    }

    /**
     * The next getClientVersion call, made by every URL builder, rebuilds the string from the
     * current version name and code.
     */
    public final void clearClientVersion() {
        clientVersion = null;
    }

    /**
     * Walks the list from its end, so removing index i leaves the unvisited lower indexes in
     * place. Fetches are matched to the given user by reference. cancel only raises a flag: a
     * running execute notices it after its response arrives and before each streamed item.
     */
    public final void cancelUpdates(User user) {
        if (activeSectionFetches.size() > 0) {
            log.info("canceling update requests for: %s: %d to choose from ...", user, activeSectionFetches.size());

            synchronized (activeSectionFetches) {
                for (int i = activeSectionFetches.size() - 1; i >= 0; i--) {
                    SectionFetch sectionFetch = activeSectionFetches.get(i);
                    if (sectionFetch.ownerUser == user) {
                        activeSectionFetches.remove(i);
                        log.info("    canceling: %s", sectionFetch);
                        sectionFetch.cancel();
                    }
                }
            }
        }
    }

    /** Implemented by clients of a flap request to listen for flap responses. */
    public interface ResponseCallback<T> {
        /** Called with the parsed response. */
        void onSuccess(T response);

        /** Called if we received an error or failed to get a response. */
        void onError(String message);
    }

    /** A {@link StateRequest} for the user state. */
    private final class UserStateRequest extends StateRequest<UserState> {
        UserStateRequest(User user) {
            super(user);
        }

        @Override
        protected UserState parseState(InputStream inputStream) {
            // Maps the whole response body onto UserState. execute reports a null result as an
            // error rather than as success.
            return JsonMapper.parse(inputStream, UserState.class);
        }

        /**
         * Gets the user state from flap.
         * @param revision the state revision to send, or a negative value to send none
         * @param callback the {@link ResponseCallback} for this request
         * @return this request
         */
        public StateRequest<UserState> getUserState(int revision, ResponseCallback<UserState> callback) {
            // Uses the state type "user". A negative revision leaves the revision parameter out of
            // the URL; zero and above are sent.
            return getState("user", revision, callback);
        }

        /**
         * Stores this {@link UserState} at flap.
         * @param callback the {@link ResponseCallback} for this request
         * @return this request
         */
        public StateRequest<UserState> putUserState(UserState userState, ResponseCallback<UserState> callback) {
            // Sends the state's data through its toString form, together with the revision the
            // client holds for that state.
            return putState("user", userState.state.data.toString(), userState.getRevision(), callback);
        }
    }

    /** Fetches or stores a state at flap. */
    private abstract class StateRequest<T extends FlapObjectResult> extends BaseRequest {
        /**
         * Set by getState or putState and cleared in execute's finally block, so each request
         * reports to its callback once.
         */
        protected ResponseCallback<T> callback;
        protected int revision;
        protected String stateType;
        /**
         * A non-null value is what makes execute send a put with a body. getState does not touch
         * it, so on a new request it stays null and a get is sent.
         */
        protected String stateData;

        StateRequest(User user) {
            super(user);
        }

        /** Parses the state returned by flap. */
        protected abstract T parseState(InputStream inputStream);

        /**
         * Starts a "get" request for a state.
         * @param type the state type
         * @param revision the state revision, or a negative value to send none
         * @param callback the {@link ResponseCallback} which receives the state result
         * @return this
         */
        public StateRequest<T> getState(String type, int revision, ResponseCallback<T> callback) {
            // All fields are set before start, because execute runs on an io thread and reads them
            // there.
            this.stateType = type;
            this.revision = revision;
            this.callback = callback;

            super.start();
            return this;
        }

        /**
         * Starts a "put" request for a state.
         * @param type the state type
         * @param data the state data to send
         * @param revision the state revision, or a negative value to send none
         * @param callback the {@link ResponseCallback} which receives the state result
         * @return this
         */
        public StateRequest<T> putState(String type, String data, int revision, ResponseCallback<T> callback) {
            this.stateType = type;
            this.callback = callback;
            this.stateData = data;
            this.revision = revision;

            super.start();
            return this;
        }

        /** Sends the state request and parses the result with {@link #parseState}. */
        @Override
        protected final void execute() {
            boolean isPUT = this.stateData != null;
            String postfix = isPUT ? "put" : "get";
            // Builds /v1/social/putState or /v1/social/getState. The boolean revision >= 0 gates
            // the revision pair that follows it in appendParams: revision -1 sends no revision
            // parameter, while revision 5 adds revision=5.
            String url = buildAuthUrl("/v1/social/" + postfix + "State", ownerUser,
                    "type", stateType, revision >= 0, "revision", revision);
            log.debug("%s state('%s') url: %s", (isPUT ? "put" : "get"), stateType, url);

            try {
                // The form Content-Type header is set for both kinds. A get carries no body, so
                // the header only describes something on a put.
                Request.Builder requestBuilder = ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                if (isPUT) {
                    String data;

                    // the data is url-encoded, then the whole form body is deflated
                    requestBuilder.header("Content-Encoding", "deflate");
                    // If encoding the state runs out of memory, the event is tracked and the image
                    // memory cache is cleared to give heap back, then the encoding is tried once
                    // more. A second OutOfMemoryError is not caught here.
                    try {
                        data = UrlEncoder.encode(this.stateData);
                    } catch (OutOfMemoryError oom) {
                        UsageTracker.track(UsageEvent.EventAction.unwanted, "out_of_memory_during_putState");
                        ImageLoader.clearMemoryCache();
                        data = UrlEncoder.encode(this.stateData);
                    }
                    // The body is the single form field data=<encoded state>. It is turned into
                    // bytes with the platform default charset and then passed through
                    // UrlEncoder.encodeBytes, which matches the Content-Encoding header set above.
                    requestBuilder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), UrlEncoder.encodeBytes(
                      ("data=" + data).getBytes())));
                }
                // Blocks this io thread until the response headers arrive.
                Response response = ConnectivityMonitor.getClient().newCall(requestBuilder.build()).execute();

                InputStream inputStream = ConnectivityMonitor.getBodyStream(response);
                // The finally closes the body stream whichever branch runs, including when
                // parseState or a callback throws.
                try {
                    // Only status 200 is parsed. Any other status is reported with the HTTP reason
                    // phrase.
                    if (response.code() == 200) {
                        T messageResult = parseState(inputStream);
                        if (messageResult == null) {
                            callback.onError("null result from flap");
                        } else {
                            callback.onSuccess(messageResult);
                        }
                    } else {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                } finally {
                    inputStream.close();
                }

            } catch (ConnectivityMonitor.ApiException ae) {
                // The ApiException message is passed on as it is, without the "unexpected
                // exception" prefix used for other I/O failures.
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null; // gc
            }
        }
    }

    /**
     * The request starts at once. The callback receives the whole parsed map when its success
     * field is true.
     */
    public final void reserveUrl(User user, ResponseCallback<Map<String, Object>> callback) {
        new ReserveUrlRequest(user).configure(callback);
    }

    private final class ReserveUrlRequest extends BaseRequest {
        ResponseCallback<Map<String, Object>> callback;

        ReserveUrlRequest(User user) {
            super(user);
        }

        public ReserveUrlRequest configure(ResponseCallback<Map<String, Object>> callback) {
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // Carries no parameters beyond the standard ones that buildAuthUrl adds.
            String url = buildAuthUrl("/v1/social/reserveURL", ownerUser);
            log.debug("reserve url: flapurl=%s", url);
            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).get().build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), Map.class);
                    if (result != null) {
                        // A missing success field counts as false, so the server's errormessage
                        // goes to onError. When that field is absent too, the message is whatever
                        // getString returns for a missing key.
                        if (ValueUtil.getBoolean(result, "success", false)) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(ValueUtil.getString(result, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * The endpoint path comes from the service configuration's subsectionMethodName, so each
     * configured service can list its sections from its own path.
     */
    public final void fetchLists(User user, ConfigService configService, String pageKey, SectionListCallback callback) {
        new ListsRequest(user).configure(configService.subsectionMethodName, pageKey, callback);
    }

    /** Function to invoke called with the results of {@link #fetchLists}. */
    public interface SectionListCallback extends ResponseCallback<SectionListResult> {
    }

    private final class ListsRequest extends BaseRequest {
        String endpoint;
        String pageKey;
        SectionListCallback callback;

        ListsRequest(User user) {
            super(user);
        }

        public ListsRequest configure(String endpoint, String pageKey, SectionListCallback callback) {
            this.endpoint = endpoint;
            this.pageKey = pageKey;
            this.callback = callback;

            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // A null pageKey is dropped by appendParams, so the first page is requested without
            // any pageKey parameter.
            String url = buildAuthUrl("/" + endpoint, ownerUser, "pageKey", pageKey);
            log.debug("flap.lists: url=%s", url);
            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    SectionListResult result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), SectionListResult.class);
                    callback.onSuccess(result);
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Unlike the other facades, this one returns the started request to the caller.
     */
    public final ShareListsRequest fetchShareLists(User user, ConfigService configService, SectionListCallback callback) {
        return new ShareListsRequest(user).configure(configService, callback);
    }

    public final class ShareListsRequest extends BaseRequest {
        ConfigService config;
        String pageKey;
        SectionListCallback callback;

        ShareListsRequest(User user) {
            super(user);
        }

        public ShareListsRequest configure(ConfigService config, SectionListCallback callback) {
            this.config = config;
            // Only configure sets it, always to null, so the request asks for the first page of
            // share lists.
            this.pageKey = null;
            this.callback = callback;

            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // The configuration's id is sent as the service parameter. pageKey is dropped because
            // it is null.
            String url = buildAuthUrl("/v1/social/getMyShareLists", ownerUser, "service", config.id, "pageKey", pageKey);
            log.debug("flap.shareLists: url=%s", url);
            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    SectionListResult result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), SectionListResult.class);
                    callback.onSuccess(result);
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * A fetch built here sends wasAutoRefresh=true, because force is false.
     */
    public final SectionFetch newSectionFetch(User user) {
        return newSectionFetchWithFlag(user, false);
    }

    /**
     * A null user is rejected here, before the SectionFetch constructor can register the fetch in
     * activeSectionFetches.
     */
    public final SectionFetch newSectionFetchWithFlag(User user, boolean force) {
        if (user == null) {
            throw new IllegalArgumentException("null user is not supported!");
        }

        return new SectionFetch(user, force);
    }

    /**
     * Runs one updateFeed call for a batch of sections. fetchSectionPage claims sections, start
     * posts the trigger events and schedules execute, execute streams and dispatches items, and
     * finish releases every claimed section. An instance is meant for a single run.
     */
    public final class SectionFetch extends BaseRequest {
        /**
         * When true, updateFeed gets wasAutoRefresh=false, and a 418 response with no
         * reauthCallback resets the session.
         */
        final boolean force;
        /**
         * Filled by fetchSectionPage before start. start, execute, notifyFailure and finish all
         * iterate over it, so it is expected not to change once start has run.
         */
        final List<PendingSection> pendingSections;
        /**
         * When set, the remote ids of these sections are sent, joined by commas, as the
         * coverSections parameter.
         */
        public List<Section> coverSections;
        /**
         * Set when a section with a page key is queued, and a second such section then throws.
         * While set, end-of-stream handling leaves refreshRequested alone and timings are tracked
         * as load-more.
         */
        boolean hasMoreRequest;
        /**
         * Written by cancel and read by execute after the response and between items.
         */
        boolean cancelled;
        /**
         * Keeps finish from running twice when a resetUser item has already called it.
         */
        boolean finished;
        /**
         * Set in start, so the elapsed times measured from it include the wait for the io
         * scheduler.
         */
        long startTime;
        /**
         * Held in a field so nextItem can read it. It is closed in the finally block inside
         * execute.
         */
        private JsonIterator<FeedItem> itemIterator;
        /**
         * -1 means the item limit comes from the feed configuration; see execute.
         */
        private int itemCount = -1;
        /**
         * If set, it is called on a 418 response in place of the forced session reset.
         */
        public Callback<Object> reauthCallback;

        /**
         * The fetch joins activeSectionFetches at construction, so cancelUpdates can reach it even
         * before start is called.
         */
        SectionFetch(User user, boolean force) {
            super(user);

            this.force = force;

            pendingSections = new ArrayList<>();

            synchronized (activeSectionFetches) {
                activeSectionFetches.add(this);
            }
        }

        /**
         * Requests the first page, with no page key and no extra parameters.
         */
        public final boolean fetchSection(Section section) {
            return fetchSectionPage(section, null, null);
        }

        /**
         * Adds the section to the fetch list.
         *
         * @param section    The section to fetch.
         * @param pageKey    The page key of the next page if it isn't the first one.
         * @param pageParams Optional parameters to pass to server for pagination.
         * @return Whether this request will be fetching the section. Will return false if the
         * section is already updating.
         */
        public final boolean fetchSectionPage(final Section section, String pageKey, Map<String, String> pageParams) {
            boolean shouldFetch = false;

            // A section that has a pending update and is asked for another page is treated as end
            // of stream: nothing is fetched, stale is cleared and false is returned.
            if (section.getHasPendingUpdate() && pageKey != null) {
                log.info("EOS on %s: not fetching more", section.getTitle());

                section.stale = false;
            } else {
                // make sure we have an active section
                final String sectionId = section.tocSection.getRemoteid();
                // A valid remote id must belong to the manager's current user; ids that
                // isValidRemoteId rejects skip that check. A section that passes neither test is
                // left untouched and false is returned.
                if (!FlipboardManager.isValidRemoteId(sectionId) || FlipboardManager.instance.getUser().hasSection(sectionId)) {
                    section.stale = false; // don't allow anyone else to claim the section

                    // The updating flag works as a claim. A section that is already updating, for
                    // this fetch or another, is not queued twice.
                    if (!section.updating.get()) {
                        section.setUpdating(true);
                        shouldFetch = true;
                        // Only one page key is allowed per fetch. Queuing a second paged section,
                        // for example two calls with page key "p2" on different sections, throws
                        // UnsupportedOperationException.
                        if (pageKey != null) {
                            if (hasMoreRequest) {
                                throw new UnsupportedOperationException("only one 'more' request at a time is supported");
                            }
                            this.hasMoreRequest = true;
                        } else {
                            // Only first-page fetches stamp lastUpdatedAt. They use
                            // elapsedRealtime, which counts from boot and is not moved by
                            // wall-clock changes.
                            section.lastUpdatedAt = SystemClock.elapsedRealtime();
                        }
                        // The listener is taken from the section now. execute sends it this
                        // section's starts, items, ends and errors.
                        pendingSections.add(new PendingSection(section, pageKey, pageParams, section.newUpdateListener()));
                    } else {
                        log.info("Section %s is already in progress", section);
                    }
                }
            }

            return shouldFetch;
        }

        /**
         * Overrides the item limit for this fetch. A negative value returns to the configured
         * limits; zero ends up as 10 in execute.
         */
        public final void setItemCount(int itemCount) {
            this.itemCount = itemCount;
        }

        /**
         * Cancel the update.
         */
        public final synchronized void cancel() {
            this.cancelled = true;
        }

        @Override
        public final void start() {
            // Taken before the FETCH_TRIGGERED events and the scheduling, so the end-of-stream
            // timings cover the whole client-side delay.
            this.startTime = System.currentTimeMillis();

            if (pendingSections.size() > 0) {
                for (PendingSection pendingSection : pendingSections) {
                    // Each queued section announces the fetch. The flag is true for a load-more
                    // page.
                    pendingSection.section.changes.post(new Section.FetchEvent(
                            Section.FetchMessage.FETCH_TRIGGERED,
                            null,
                            pendingSection.pageKey != null));
                }

                super.start();
            } else {
                // With nothing queued no request is made, but finish still runs: the fetch leaves
                // activeSectionFetches and user state is saved.
                log.error("No sections to update!");

                finish();
            }
        }

        private void finish() {
            // A resetUser item finishes early; the finally must not save the state again after the reset.
            if (finished) {
                return;
            }
            finished = true;
            // A cancelled fetch has already been taken out of the list by cancelUpdates.
            if (!cancelled) {
                synchronized (activeSectionFetches) {
                    activeSectionFetches.remove(this);
                }
            }

            // Runs for every queued section whatever the outcome, so each one can be fetched
            // again. The remote id override lasts for a single fetch.
            for (PendingSection pendingSection : pendingSections) {
                pendingSection.section.overrideRemoteId = null; // single-shot override
                pendingSection.section.setUpdating(false);
            }

            // The statistics cover only sections that reached end of stream, since only those have
            // an elapsed time above zero. Times 300, 100 and 200 sort to 100, 200, 300, giving
            // average 200, median times[1] = 200, and max 300 with that section's remote id.
            if (log.enabled) {
                int timeCount = 0;
                long[] times = new long[pendingSections.size()];
                long sumElapsed = 0;
                long maxElapsed = 0;
                Section slowSection = null;
                for (PendingSection pendingSection : pendingSections) {
                    if (pendingSection.elapsedTime > 0) {
                        times[timeCount++] = pendingSection.elapsedTime;
                        sumElapsed += pendingSection.elapsedTime;
                        if (pendingSection.elapsedTime > maxElapsed) {
                            maxElapsed = pendingSection.elapsedTime;
                            slowSection = pendingSection.section;
                        }
                    }
                }
                // Sorts only the filled prefix; the rest of the array stays zero.
                Arrays.sort(times, 0, timeCount);
                if (timeCount > 0) {
                    log.debug("%d sections, average time=%,d, median=%,d max time=%,d (%s)", timeCount,
                        (sumElapsed / timeCount), times[timeCount / 2], maxElapsed, slowSection.tocSection.getRemoteid());
                }
            }

            // Saved on every path that reaches here, including empty, failed and cancelled
            // fetches.
            ownerUser.saveState();
        }

        @Override
        protected final void execute() {
            // Keyed by feed remote id, which the server echoes as each item's section id, so
            // streamed items can be routed to their section.
            Map<String, PendingSection> pendingSectionMap = new android.support.v4.util.ArrayMap<>(pendingSections.size());

            // Encoded keys of items the client already holds. It is a set, so an item shared by
            // two sections is sent once.
            HashSet<String> items = new HashSet<>();

            // Maps item id to the full local item, so abbreviated items in the answer can be
            // expanded.
            Map<String, FeedItem> abbrevMap = new android.support.v4.util.ArrayMap<>();

            String pageKey = null;
            Map<String, String> pageParams = null;
            ConfigSetting configSetting = FeedConfig.getSettings();

            // An explicit itemCount of zero or more wins. Otherwise a fetch of exactly one section
            // with a page key uses FeedFetchLoadMoreItemCount, and anything else uses
            // FeedFetchInitialItemCount; two first-page sections with itemCount -1 therefore use
            // the initial count.
            int initialItemCount = this.itemCount >= 0 ? this.itemCount : (pendingSections.size() == 1 && pendingSections.get(0).pageKey != null ?
                configSetting.FeedFetchLoadMoreItemCount :
                configSetting.FeedFetchInitialItemCount);
            // A zero limit, from the config or from setItemCount(0), becomes 10.
            if (initialItemCount == 0) {
                initialItemCount = 10;
            }

            for (PendingSection pendingSection : pendingSections) {
                final Section section = pendingSection.section;
                // Called on each section before any part of the request is built.
                section.prepareForUpdate();

                pendingSectionMap.put(section.getFeedRemoteId(), pendingSection);

                // Overwritten on each pass, so the page key and parameters sent are those of the
                // last section in pendingSections.
                pageKey = pendingSection.pageKey;
                pageParams = pendingSection.pageParams;

                // known items are sent along, so the server may answer with abbreviated items
                List<FeedItem> sectionItems = section.items;
                // Only first-page fetches of sections that already hold items send keys. At most
                // limit items per section are sent, taken from the start of its list.
                if (pageKey == null && sectionItems != null) {
                    int itemCount = initialItemCount;
                    for (FeedItem item : sectionItems) {
                        // The key is the id followed by the 32-bit hash read as unsigned. Id "abc"
                        // with hash -1 gives "abc4294967295", so a negative hash never puts a
                        // minus sign in the key.
                        String key = item.getId() + (item.getHashCode() & 0xffffffffL);

                        items.add(UrlEncoder.encode(key));
                        abbrevMap.put(item.getId(), item);

                        // The count goes down after each key is added, so exactly min(limit,
                        // items) keys are sent. With limit 3 and five items, the loop stops after
                        // the third.
                        --itemCount;
                        if (itemCount <= 0) {
                            break;
                        }
                    }
                }
            }

            // Sections are sent as a comma-joined list of feed remote ids. wasAutoRefresh is the
            // inverse of force, and a null pageKey is dropped.
            String url = FlapClient.this.buildAuthUrl("/v1/users/updateFeed", ownerUser,
                    "sections", StringFormatUtil.join(",", pendingSections, new StringFormatUtil.Converter() {
                @Override
                public String convert(Object o) {
                    PendingSection ps = (PendingSection) o;

                    return ps.section.getFeedRemoteId();
                }
            }), "limit", initialItemCount, "wasAutoRefresh", !force, "pageKey", pageKey);

            // Extra paging parameters are appended after buildAuthUrl, with both key and value
            // encoded. A pair with a null value is reported and left out.
            if (pageParams != null) {
                for (String key : pageParams.keySet()) {
                    String value = pageParams.get(key);
                    if (value != null) {
                        url += StringFormatUtil.format("&%s=%s", UrlEncoder.encode(key), UrlEncoder.encode(value));
                    } else {
                        DebugLog.REPORTER.error("Value is null for flap parameter: %s", key);
                    }
                }
            }

            // The comma-joined list is encoded as one value, so its commas are escaped.
            if (coverSections != null) {
                url += "&coverSections=" + UrlEncoder.encode(StringFormatUtil.join(",", coverSections,
                    new StringFormatUtil.Converter() {
                        @Override
                        public String convert(Object o) {
                            Section section = (Section) o;

                            return section.tocSection.getRemoteid();
                        }
                    }));
            }

            // Used only to label the timing events sent at end of stream.
            Section firstSection = pendingSections.get(0).section;

            log.debug("flap.updateFeed: url=%s", url);

            // Zero means no user state revision came back. A non-zero value is handed to
            // setServerRevision after the stream.
            int revision = 0;
            // Set when an anonymous user receives a server user id, so the user's state can be
            // pushed once the stream ends.
            boolean needsSyncToServer = false;

            long requestStartTime = System.currentTimeMillis();
            try {
                // With keys k1 and k2 the body becomes item=k1&item=k2 before
                // UrlEncoder.encodeBytes runs on it.
                String data = StringFormatUtil.join("&item=", items);

                Request.Builder requestBuilder = ConnectivityMonitor.newRequestBuilder().url(url).post(RequestBody.create(
                        MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"),
                        UrlEncoder.encodeBytes(("item=" + data).getBytes())));

                // Announces the encoding that UrlEncoder.encodeBytes applied to the body.
                requestBuilder.header("Content-Encoding", "deflate");
                Response response = ConnectivityMonitor.getClient().newCall(requestBuilder.build()).execute();

                // Time until the response headers arrived. It is tracked as time-to-first for
                // cover stories.
                long responseTime = System.currentTimeMillis() - requestStartTime;

                // 200 goes on to parsing. 418 calls reauthCallback, or resets the session on a
                // forced fetch, reports ServiceDownError and then breaks, so the body is still
                // read below. Any other status reports an error and returns, and the finally still
                // runs finish.
                switch (response.code()) {
                    case 200:
                        break;
                    case 418:
                        if (reauthCallback != null) {
                            reauthCallback.onResult(null);
                        } else if (force) {
                            FlipboardManager.resetSession();
                        }
                        notifyFailure(new ServiceDownError());
                        break;
                    default:
                        notifyFailure(new IOException("Unexpected response from flap: " + response.message()));
                        return;
                }

                // A fetch cancelled during the request stops before reading the body; finish still
                // runs.
                if (cancelled) {
                    return;
                }

                // Items are parsed one at a time from the body stream, not as one document.
                itemIterator = JsonMapper.parseIterator(ConnectivityMonitor.getBodyStream(response), FeedItem.class);
                try {
                    while (!cancelled) {
                        FeedItem item = nextItem();
                        if (item == null) {
                            break;
                        }

                        // Entries with neither a type nor an id carry nothing to route and are
                        // skipped.
                        if (item.getType() == null && item.getId() == null) {
                            continue;
                        }

                        // For a logged-in user the user metadata item carries the server state
                        // revision and the user's services. For an anonymous user a positive
                        // userid is adopted. Experiments are applied in both cases.
                        if (item.isType("userMetadata")) {
                            if (ownerUser.isLoggedIn()) {
                                if (item.getUser().stateRevisions != null && item.getUser().stateRevisions.user != null) {
                                    // The revision arrives as a string and is parsed to an int
                                    // here.
                                    revision = Integer.parseInt(item.getUser().stateRevisions.user);
                                }
                                ownerUser.setServices(item.getUser().myServices, item.getUser().myReadLaterServices);
                            } else if (item.getUser().userid > 0) {
                                // the server assigned a new user id
                                log.info("got a new user id: %s", item.getUser().userid);
                                ownerUser.setUserId(String.valueOf(item.getUser().userid));
                                needsSyncToServer = true;
                            }
                            ExperimentManager.apply(item.getUser().experiments);
                        } else {
                            // The item's section id is looked up among the feed remote ids in
                            // pendingSectionMap. An item for a section outside this fetch is
                            // reported and dropped.
                            PendingSection pendingSection = pendingSectionMap.get(item.getSectionID());
                            if (pendingSection == null) {
                                DebugLog.REPORTER.error("Missing section for id: %s: %s", item.getSectionID(), item);
                                continue;
                            }

                            SectionFetchListener callback = pendingSection.fetchCallback;

                            // Any type containing "meta" is treated as section metadata rather
                            // than content.
                            if (item.getType() != null && item.getType().contains("meta")) {
                                // finish runs before resetUserState, so its saveState acts on the
                                // state as it was. The return then leaves the loop at once, and
                                // the finally's finish call finds finished already set.
                                if (item.getAction() != null && item.getAction().equals("resetUser")) {
                                    // server-requested user reset
                                    finish();

                                    DebugLog.REPORTER.info("flap receives reset user: %s", item);
                                    FlipboardManager.resetUserState();
                                    return;
                                }

                                // See if this is an invite to contribute in a magazine
                                if (item.getInvite() != null && item.getInvite().inviteToken != null && item.getInvite().magazineTarget != null) {
                                    // Reached only when the invite, its token and its target
                                    // magazine are all present. The event is tracked, and then
                                    // both the observers and the change listeners are notified.
                                    UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                                          .set(UsageEvent.CommonEventData.section_id, pendingSection.section.tocSection.getRemoteid())
                                          .set(UsageEvent.CommonEventData.magazine_id, item.getInvite().magazineTarget)
                                          .submit();
                                    pendingSection.section.notifyObservers(Section.SectionChange.ACCEPT_INVITE, item.getInvite());
                                    // Notify listeners that the invite was accepted
                                    pendingSection.section.postChange(new Section.ChangeEvent.AcceptInvite(item.getInvite()));
                                }

                                // An end-of-stream item closes one section. refreshRequested is
                                // cleared when the fetch has no load-more section, onEnd is
                                // called, and elapsedTime is recorded, which also keeps
                                // notifyFailure from calling this section's listener later.
                                if (item.getEOS()) {
                                    if (!hasMoreRequest) {
                                        pendingSection.section.refreshRequested = false;
                                    }

                                    callback.onEnd(item);
                                    pendingSection.elapsedTime = System.currentTimeMillis() - startTime;

                                    // timeToLoad runs from start and includes the scheduling
                                    // delay. serverResponseTime runs from the request's start to
                                    // this item. responseTime, from above, stops at the response
                                    // headers. item.getTime() is the time the server reports.
                                    long timeToLoad = System.currentTimeMillis() - startTime;
                                    long serverResponseTime = System.currentTimeMillis() - requestStartTime;
                                    String logId = ConnectivityMonitor.getLogId(response);

                                    String sectionIdentifier = firstSection.tocSection.getRemoteid();

                                    String partnerIdentifier = firstSection.getMeta().getPartnerId();
                                    // There are three groups of timing events: first-page cover
                                    // stories, a single first-page section that had no items when
                                    // it was queued, and load-more pages. Other first-page batches
                                    // send no timing.
                                    if (!hasMoreRequest) {
                                        if (item.getSectionID() != null && item.getSectionID().equals("auth/flipboard/coverstories")) {

                                            UsageTracker.track(UsageEvent.EventAction.timing, "cover_stories_load", logId, sectionIdentifier, partnerIdentifier, null, null, serverResponseTime);
                                            UsageTracker.track(UsageEvent.EventAction.timing, "cover_stories_load_time_to_first", logId, sectionIdentifier, partnerIdentifier, null, null, responseTime);
                                            UsageTracker.track(UsageEvent.EventAction.timing, "cover_stories_load_plus_client_start_delay", logId, sectionIdentifier, partnerIdentifier, null, null, timeToLoad);
                                            UsageTracker.track(UsageEvent.EventAction.timing, "cover_stories_load_server", logId, sectionIdentifier, partnerIdentifier, null, null, item.getTime());
                                        } else if (pendingSections.size() == 1 && !pendingSections.get(0).isLoadMore) {

                                            UsageTracker.track(UsageEvent.EventAction.timing, "section_load_on_demand", logId, sectionIdentifier, partnerIdentifier, null, null, serverResponseTime);
                                            UsageTracker.track(UsageEvent.EventAction.timing, "section_load_on_demand_plus_client_start_delay", logId, sectionIdentifier, partnerIdentifier, null, null, timeToLoad);
                                            UsageTracker.track(UsageEvent.EventAction.timing, "section_load_on_demand_server_time", logId, sectionIdentifier, partnerIdentifier, null, null, item.getTime());

                                        }
                                    } else {
                                        UsageTracker.track(UsageEvent.EventAction.timing, "section_load_load_more", logId, sectionIdentifier, partnerIdentifier, null, null, serverResponseTime);
                                        UsageTracker.track(UsageEvent.EventAction.timing, "section_load_load_more_plus_client_start_delay", logId, sectionIdentifier, partnerIdentifier, null, null, timeToLoad);
                                        UsageTracker.track(UsageEvent.EventAction.timing, "section_load_load_more_server_time", logId, sectionIdentifier, partnerIdentifier, null, null, item.getTime());
                                    }

                                    // The end-of-stream item is not passed on to onStart or
                                    // onItem.
                                    continue;
                                }

                                final TocSection tocSection = pendingSection.section.tocSection;

                                // The TOC fields are changed inside updateState, so the listener's
                                // result reflects whether the title, description, style or feed
                                // type differ from what was stored.
                                if (tocSection != null && item.getSection() != null) {
                                    // the section update is applied through the user's state listener
                                    ownerUser.updateState(new User.UserStateListener() {
                                        @Override
                                        public boolean update() {
                                            // Each field is compared before it is set and the
                                            // results are ORed, so a single difference is enough.
                                            // The same title with a new description gives true.
                                            boolean changed = false;
                                            tocSection.setBlockingAuthor(item.getSection().isBlockingAuthor);
                                            if (item.getSection().title != null) {
                                                changed |= !item.getSection().title.equals(tocSection.getTitle());
                                                tocSection.setTitle(item.getSection().title);
                                            }

                                            if (item.getSection().description != null) {
                                                changed |= !item.getSection().description.equals(tocSection.getDescription());
                                                tocSection.setDescription(item.getSection().description);
                                            }

                                            if (!ValueUtil.isNullOrEmpty(item.getSection().noContentDisplayStyle)) {
                                                changed |= !item.getSection().noContentDisplayStyle.equals(pendingSection.section.currentStyle);
                                            }

                                            // Assigned even when the server's value is null or
                                            // empty, unlike title, description and feed type,
                                            // which are kept when the server leaves them out.
                                            pendingSection.section.currentStyle = item.getSection().noContentDisplayStyle;

                                            if (item.getSection().feedType != null) {
                                                changed |= !item.getSection().feedType.equals(tocSection.getFeedType());
                                                tocSection.setFeedType(item.getSection().feedType);
                                            }

                                            pendingSection.section.getMeta().setMagazineContributorsCanInviteOthers(item.getSection().magazineContributorsCanInviteOthers);

                                            return changed;
                                        }
                                    });

                                    Section.Meta meta = pendingSection.section.getMeta();
                                    // modified stays true once either logo differs. The logos are
                                    // then replaced, with null values as well.
                                    meta.setModified(meta.getModified() | !ValueUtil.areEqual(meta.getMastheadLogoLight(), item.getSection().mastheadLogoLight));
                                    meta.setMastheadLogoLight(item.getSection().mastheadLogoLight);
                                    meta.setModified(meta.getModified() | !ValueUtil.areEqual(meta.getMastheadLogoDark(), item.getSection().mastheadLogoDark));
                                    meta.setMastheadLogoDark(item.getSection().mastheadLogoDark);
                                    meta.setNumbered(item.getSection().enumerated);
                                    meta.setTopicImage(item.getSection().brick);

                                    // Persists the section only when some change has set its
                                    // modified flag.
                                    pendingSection.section.saveIfModified();
                                }

                                // Called for every meta item that is not end-of-stream, with true
                                // on a load-more fetch.
                                callback.onStart(item, pageKey != null);
                            } else if (!item.isSidebar() || !"group".equals(item.getSidebarType()) || item.getItems() != null) {
                                // Reached unless the item is a sidebar of type group with no
                                // sub-items. Every other content item is prepared here before it
                                // is delivered.
                                processItem(item);
                                // An item with an id but no type is an abbreviated echo of a key
                                // the client sent. The full local item from abbrevMap is delivered
                                // in its place.
                                boolean isAbbrev = item.getType() == null;
                                if (isAbbrev) {
                                    FeedItem fullItem = abbrevMap.get(item.getId());
                                    if (fullItem == null) {
                                        DebugLog.REPORTER.error("missing item for abbrev item: %s", item);
                                        continue;
                                    }

                                    // A stored item with no type is tracked but still delivered.
                                    if (fullItem.getType() == null) {
                                        UsageTracker.track(UsageEvent.EventAction.unwanted, "FeedItem_type_null");
                                    }

                                    callback.onItem(fullItem);
                                } else {
                                    // collect the urls needed for minimal offline use
                                    item.setUrlsToPrepareForMinimalOffline(OfflineUrls.urlsFor(item, false));

                                    callback.onItem(item);
                                }
                            }
                        }
                    }
                } finally {
                    // Closes the body stream on every way out of the loop, including the return
                    // after resetUser and any exception.
                    if (itemIterator != null) {
                        itemIterator.close();
                    }
                }

                // A server revision takes priority. The new-user sync happens only when no
                // revision arrived, and only if the user has a sync pending.
                if (revision != 0) {
                    log.info("checking server revision: %d", revision);
                    ownerUser.setServerRevision(revision);
                } else if (needsSyncToServer) {
                    log.info("syncing to server, new user id!");
                    if (ownerUser.isSyncPending()) {
                        ownerUser.updateState(null);
                    }
                } else {
                    log.info("no revision available from update");
                }

            } catch (IOException e) {
                // A failure after cancel is not reported to the listeners; finish runs either way.
                if (!cancelled) {
                    notifyFailure(e);
                }
                return;

            } finally {
                // Runs on every way out of the try, including the early returns, so the claimed
                // sections are released.
                finish();
            }
        }

        /**
         * Recurses into groups and albums that hold sub-items. Null children are removed first
         * through the iterator, so the list can change during the walk, and storyboards are
         * prepared before their children are processed.
         */
        private void processItem(FeedItem item) {
            if (item.getItems() != null && (item.isGroup() || item.isAlbum())) {
                Iterator<FeedItem> iterator = item.getItems().iterator();
                while (iterator.hasNext()) {
                    FeedItem subItem = iterator.next();
                    if (subItem == null) {
                        UsageTracker.track(UsageEvent.EventAction.unwanted, "FeedItem_subitem_null");
                        iterator.remove();
                    }
                }
                if (item.isStoryBoard()) {
                    StoryBoardHelper.prepare(item);
                }
                for (FeedItem subItem : item.getItems()) {
                    processItem(subItem);
                }
            } else {
                // An empty excerpt is reported and set to null, so later code sees either text or
                // no excerpt.
                if (item.getExcerptText() != null && item.getExcerptText().length() == 0) {
                    DebugLog.REPORTER.error("No text, but excerptText is not null");
                    item.setExcerptText(null);
                }
                // The returned strings are not used. The getters run here, on the fetch thread,
                // before the item reaches the listener.
                item.getPlainText();
                item.getStrippedExcerptText();
            }
        }

        /**
         * Skips null entries from the iterator. Null is returned only once the stream is
         * exhausted.
         */
        private FeedItem nextItem() {
            FeedItem item = null;
            while (item == null && itemIterator.hasNext()) {
                item = itemIterator.next();
            }
            return item;
        }

        private void notifyFailure(Exception e) {
            // Only sections without a recorded elapsed time hear about the failure, so sections
            // that already got their end of stream are left alone.
            for (PendingSection pendingSection : pendingSections) {
                if (pendingSection.elapsedTime == 0) {
                    pendingSection.fetchCallback.onError(e);
                }
            }
        }
    }

    /** Reported to the section listeners when flap answers that it is down for maintenance. */
    public static final class ServiceDownError extends IOException {
        /**
         * Reaches the sections' listeners through onError when updateFeed answers with status 418.
         */
        ServiceDownError() {
            super("flap service down");
        }
    }

    /**
     * Uses the manager's current user rather than a user passed in by the caller.
     */
    public final LoginWithServiceRequest loginWithToken(String service, String token, ResponseCallback<UserInfo> callback) {
        return new LoginWithServiceRequest(flapService.getUser()).configure(service, token, "/v1/flipboard/loginWithToken", callback);
    }

    /** Sends a login request with a service's access token to flap. */
    private final class LoginWithServiceRequest extends BaseRequest {
        private String service;
        private String accessToken;
        ResponseCallback<UserInfo> callback;
        private String endpoint;
        private String apiServerUrl;

        LoginWithServiceRequest(User user) {
            super(user);
        }

        public LoginWithServiceRequest configure(
                String service,
                String accessToken,
                String endpoint,
                ResponseCallback<UserInfo> callback) {
            log.debug("Attempt login with service \"%s\"", service);
            this.service = service;
            this.accessToken = accessToken;
            this.callback = callback;

            // Set to null here and nowhere else, so appendParams leaves api_server_url out.
            this.apiServerUrl = null;

            this.endpoint = endpoint;

            super.start();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildAuthUrl(endpoint, ownerUser,
                    "service", service,
                    "access_token", accessToken,
                    "api_server_url", apiServerUrl);

            // Only the part before the query is logged, so the access token in the query string is
            // not written to the log.
            log.debug("Flap LoginOrCreateRequestWithServiceWithTokenRequest: %s", withoutQuery(url));

            // The callback is detached before the network call, so this request can report only
            // once.
            ResponseCallback<UserInfo> userInfoResponseCallback = callback;
            callback = null; // gc

            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();

                // A non-200 status is reported as its number alone, for example "503".
                if (response.code() != 200) {
                    userInfoResponseCallback.onError(Integer.toString(response.code()));
                } else {
                    UserInfo userInfo = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), UserInfo.class);
                    if (userInfo != null) {
                        // Experiments from the login answer are applied before the caller sees the
                        // user info.
                        ExperimentManager.apply(userInfo.experiments);
                        userInfoResponseCallback.onSuccess(userInfo);
                    } else {
                        userInfoResponseCallback.onError("Unexpected null response from flap");
                    }
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                userInfoResponseCallback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                userInfoResponseCallback.onError("unexpected exception: " + e);
            }
        }
    }

    /**
     * All flap requests have the same generic 'executable' implementation.
     */
    public abstract static class BaseRequest implements rx.functions.Action1<Object> {
        /**
         * The user the request acts for. buildAuthUrl puts its id both in the path and in the
         * query.
         */
        final User ownerUser;

        /**
         * RxJava delivers this request object itself as the event, and call runs execute on the
         * subscribing thread.
         */
        @Override
        public void call(Object event) {
            execute();
        }

        protected BaseRequest(User user) {
            ownerUser = user;
        }

        /** Runs {@link #execute} on a background scheduler. */
        public void start() {
            // Emits this object on the io scheduler and subscribes itself, so call, and with it
            // execute, runs off the caller's thread while start returns immediately.
            Observable.just(this).subscribeOn(rx.schedulers.Schedulers.io()).subscribe(this);
        }

        protected abstract void execute();
    }

    static final class PendingSection {
        final Section section;
        final String pageKey;
        final Map<String, String> pageParams;
        final SectionFetchListener fetchCallback;
        /**
         * Zero until the section's end-of-stream item, then the time since the fetch's start.
         * notifyFailure and the timing statistics both read it.
         */
        long elapsedTime;
        final boolean isLoadMore;

        PendingSection(Section section, String pageKey, Map<String, String> pageParams, SectionFetchListener fetchCallback) {
            this.section = section;
            this.pageKey = pageKey;
            this.fetchCallback = fetchCallback;
            this.pageParams = pageParams;
            // True when the section already held items at queue time, whatever the page key.
            this.isLoadMore = section.getHasItems();
        }

        @Override
        public String toString() {
            // Used by the log output in cancelUpdates.
            return section.tocSection.getRemoteid();
        }
    }

    /** Search modes of a {@link SectionSearchRequest}. */
    public static final class SearchMode {
        /**
         * MEDIUM has no branch of its own in SectionSearchRequest: it, like any mode not listed,
         * sends only the query and streams the results.
         */
        public static final int MEDIUM = 1;
        public static final int MEDIUM2 = 2;
        // categories without the stream items
        public static final int MEDIUM2_NOSTREAM = 3;
        // items for a 'see more' request
        public static final int SEE_MORE = 4;
        private static final int[] ALL_MODES = {MEDIUM, MEDIUM2, MEDIUM2_NOSTREAM, SEE_MORE};

        /**
         * The class only holds constants, so there is no need for outside code to create
         * instances.
         */
        protected SearchMode() {
        }
    }

    private final class SectionSearchRequest extends BaseRequest {
        /**
         * Passed back with onComplete and onError, so the caller can tell which search an answer
         * belongs to.
         */
        long timestamp;
        String query;
        int mode;
        String seeMore;
        SearchCallback callback;

        SectionSearchRequest(User user) {
            super(user);
        }

        @Override
        protected void execute() {
            // True selects the single-object SearchResultStream parse; false selects the per-item
            // iterator.
            boolean wasParsingStream;
            String url;

            // MEDIUM2 asks for categories=medium and streams items. MEDIUM2_NOSTREAM asks for
            // medium2 with nostream=true and parses one object, and SEE_MORE adds see_more to
            // that. Any other mode sends only q and streams items.
            if (mode == SearchMode.MEDIUM2) {
                url = buildAuthUrl("/v1/social/sectionSearch", ownerUser, "q", query, "categories", "medium");
                wasParsingStream = false;
            } else if (mode == SearchMode.MEDIUM2_NOSTREAM) {
                url = buildAuthUrl("/v1/social/sectionSearch", ownerUser, "q", query, "categories", "medium2", "nostream", "true");
                wasParsingStream = true;
            } else if (mode == SearchMode.SEE_MORE) {
                url = buildAuthUrl("/v1/social/sectionSearch", ownerUser, "q", query, "categories", "medium2", "nostream", "true", "see_more",
                        seeMore);
                wasParsingStream = true;
            } else {
                url = buildAuthUrl("/v1/social/sectionSearch", ownerUser, "q", query);
                wasParsingStream = false;
            }

            log.debug("Flap search: url=%s", url);
            try {

                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();

                // Returns after reporting, so onComplete is not called for a failed search.
                if (response.code() != 200) {
                    callback.onError(new IOException("Unexpected response from flap: " + response.message()), query, timestamp);
                    return;
                }

                if (wasParsingStream) {
                    SearchResultStream resultStream = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), SearchResultStream.class);
                    if (resultStream == null) {
                        callback.onError(new IOException("Error parsing response"), query, timestamp);
                        return;
                    }

                    List<SearchResultCategory> categoryList = resultStream.stream;

                    // Only the two single-object modes reach here, so exactly one of these
                    // callbacks runs.
                    if (mode == SearchMode.MEDIUM2_NOSTREAM) {
                        log.debug("search category results size: " + categoryList.size());
                        callback.onCategories(query, categoryList);
                    } else if (mode == SearchMode.SEE_MORE) {
                        callback.onCategoriesWithSeeMore(query, categoryList, seeMore);
                    }

                } else {
                    JsonIterator<SearchResultItem> resultIterator = JsonMapper.parseIterator(ConnectivityMonitor.getBodyStream(response),
                            SearchResultItem.class);
                    try {
                        while (resultIterator.hasNext()) {
                            SearchResultItem ri = resultIterator.next();
                            // Results without a category are skipped. A callback that throws is
                            // reported, and the loop goes on with the next result.
                            if (ri != null && ri.category != null) {
                                try {
                                    callback.onResult(query, ri);
                                } catch (Throwable t) {
                                    DebugLog.REPORTER.error("error in flap notify: %3E", t);
                                }
                            }
                        }
                    } finally {
                        resultIterator.close();
                    }
                }

                // Reached after either parse path. An IOException skips it and goes to onError
                // instead.
                callback.onComplete(query, timestamp);

            } catch (IOException e) {
                callback.onError(e, query, timestamp);
            } finally {
                callback = null; // gc
            }
        }
    }

    /** Facade for {@link RemoveServiceRequest}. */
    public final void removeService(User user, String serviceId) {
        // The callback stays null, so the answer is neither parsed nor reported.
        RemoveServiceRequest removeServiceRequest = new RemoveServiceRequest(user);
        removeServiceRequest.service = serviceId;
        removeServiceRequest.callback = null;
        removeServiceRequest.start();
    }

    /** Removes a service from the user's account; the callback is optional. */
    private final class RemoveServiceRequest extends BaseRequest {
        String service;
        ResponseCallback<Map<String, Object>> callback;

        RemoveServiceRequest(User user) {
            super(user);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            String url = buildAuthUrl("/v1/flipboard/removeService", ownerUser, "service", service);
            log.debug("Flap removeService: %s", url);

            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();

                // Without a callback the body is not read at all.
                if (callback != null) {
                    if (response.code() == 200) {
                        Map<String, Object> result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), Map.class);
                        if (result != null) {
                            if (ValueUtil.getBoolean(result, "success", false)) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(ValueUtil.getString(result, "errormessage"));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
                // Closed only when the try reaches this line; an exception skips it.
                response.close();
            } catch (ConnectivityMonitor.ApiException ae) {
                if (callback != null) {
                    callback.onError(ae.getMessage());
                }
            } catch (IOException e) {
                log.error(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                callback = null; // gc
            }
        }
    }

    /** Logs in with a user name and password of a service. */
    private final class XAuthLoginRequest extends AuthRequest {
        public String userName;
        public String password;
        ConfigService service;

        public XAuthLoginRequest(User user, ConfigService configService) {
            super(user);
            this.service = configService;
        }

        @Override
        protected String buildLoginUrl() {
            // The configured user-name key is encoded and used as the parameter name, with
            // "username" as the fallback.
            String userNameKey = (service.authenticationUserNameKey != null) ? UrlEncoder.encode(service.authenticationUserNameKey) :
                    "username";
            // A configured endpoint is encoded and used as the whole path after the slash.
            // Otherwise the generic xauthLogin path is used, with loginService set to the service
            // id.
            if (service.authenticationEndPoint != null) {
                String endPoint = UrlEncoder.encode(service.authenticationEndPoint);
                return buildAuthUrl("/" + endPoint, ownerUser, userNameKey, userName, "password", password);
            } else {
                return buildAuthUrl("/v1/users/xauthLogin", ownerUser, userNameKey, userName, "password", password, "loginService", service.id);
            }
        }
    }

    /** Updates the account profile. */
    public final class UpdateProfileRequest extends AuthRequest {
        public String realName;
        public String image;
        public String description;
        public String username;

        public UpdateProfileRequest(User user) {
            super(user);
        }

        @Override
        protected String buildLoginUrl() {
            // Fields left null are dropped by appendParams, so only the fields a caller set are
            // sent.
            return buildAuthUrl("/v1/flipboard/updateAccountProfile", ownerUser,
                    "realName", realName,
                    "image", image,
                    "description", description,
                    "username", username);
        }
    }

    /** Logs in with a user name and password. */
    private final class LoginRequest extends AuthRequest {
        public String userName;
        public String password;
        public boolean forgetAccount;

        public LoginRequest(User user) {
            super(user);
        }

        @Override
        protected String buildLoginUrl() {
            // forgetAccount gates the last pair: true adds forgetCurrentAccount=true, and false
            // leaves it out.
            return buildAuthUrl("/v1/flipboard/login", ownerUser, "username", userName, "password", password, forgetAccount,
                    "forgetCurrentAccount", true);
        }
    }

    /** Receives the result of an {@link AuthRequest}; plain errors are reported with code 1100. */
    public abstract static class AuthCallback implements ResponseCallback<UserInfo> {
        /**
         * Maintenance is reported through the coded onError, with code 1100.
         */
        public void onMaintenance() {
            onError(1100, "Down for maintenance");
        }

        public abstract void onError(int resultCode, String message);

        @Override
        public final void onError(String message) {
            onError(1100, message);
        }
    }

    /** A generic request with flap for authentication. */
    public abstract class AuthRequest extends BaseRequest {
        /**
         * Must be set before start. execute reads it and clears it in the finally block.
         */
        public AuthCallback callback;

        protected abstract String buildLoginUrl();

        AuthRequest(User user) {
            super(user);
        }

        @Override
        protected final void execute() {
            assert callback != null;
            // Each subclass supplies the URL; sending the request and handling the response are
            // shared.
            String url = buildLoginUrl();
            log.debug("flap: %s", withoutQuery(url));
            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                switch (response.code()) {
                    case 200: {
                        // On success the nested userInfo is delivered when present, otherwise the
                        // top-level object. A failure passes the server's error code, with a null
                        // message replaced by an empty string.
                        UserInfo authResult = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), UserInfo.class);
                        if (authResult == null) {
                            callback.onError("Unexpected null response from flap");
                        } else if (authResult.success) {
                            ExperimentManager.apply(authResult.experiments);
                            callback.onSuccess(authResult.userInfo != null ? authResult.userInfo : authResult);
                        } else {
                            callback.onError(authResult.errorcode, authResult.errormessage != null ? authResult.errormessage : "");
                        }
                        break;
                    }
                    case 418: {
                        // 418 means maintenance. The return inside the try still runs the finally.
                        callback.onMaintenance();
                        return;
                    }
                    default: {
                        callback.onError("Unexpected response from flap: " + response.message());
                        return;
                    }
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null; // gc
            }
        }
    }

    /**
     * A fixed-size list from Arrays.asList. isBundledJsonFile compares with equals, so names must
     * match exactly, case included.
     */
    public static final List<String> bundledJsonFiles = Arrays.asList("contentGuide.json", "services.json",
            "config.json", "dynamicStrings.json", "trendingSearches.json",
            "externalLibraryFeeds.json", "apiClients.json", "firstLaunchFeedDirect.json");

    public static boolean isBundledJsonFile(String file) {
        return bundledJsonFiles.contains(file);
    }

    /**
     * Runs a flap request at the given url and passes the parsed result to the callback.
     * @param requestUrl the complete flap url
     */
    static void runFlapRequest(ResponseCallback<Map<String, Object>> callback, String requestUrl) {
        try {
            Response response = ConnectivityMonitor.getClient().newCall(
                  ConnectivityMonitor.newRequestBuilder().url(requestUrl).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();

            if (response.code() != 200) {
                callback.onError("Unexpected response from flap: " + response.message());
            } else {
                Map<String, Object> result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), Map.class);
                if (result != null) {
                    if (ValueUtil.getBoolean(result, "success", false)) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(ValueUtil.getString(result, "errormessage"));
                    }
                } else {
                    // The whole request URL, query included, goes into this error message.
                    callback.onError("Unexpected null response for: " + requestUrl);
                }
            }
        } catch (ConnectivityMonitor.ApiException ae) {
            callback.onError(ae.getMessage());
        } catch (IOException e) {
            log.error(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    private final class CreateMagazineRequest extends BaseRequest {
        private Section.MagazineVisibility visibility;
        private String link;
        private String title;
        private String description;
        private String category;

        ResponseCallback<Map<String, Object>> callback;

        public CreateMagazineRequest(User user) {
            super(user);
        }

        public CreateMagazineRequest configure(String title,
                                               Section.MagazineVisibility visibility,
                                               String link,
                                               ResponseCallback<Map<String, Object>> callback) {
            // Description and category are always null, so the log shows null and appendParams
            // drops both pairs.
            log.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, null, visibility);
            this.title = title;
            this.description = null;
            this.visibility = visibility;
            this.callback = callback;
            this.category = null;
            this.link = link;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // The visibility enum is sent through its toString form.
            String url = buildAuthUrl("/v1/curator/createMagazine", ownerUser,
                    "magazineVisibility", visibility,
                    "title", title,
                    "description", description,
                    "magazineCategory", category,
                    "link", link);

            log.debug("flap.createMagazine: url=%s", url);
            runFlapRequest(callback, url);
        }
    }

    public final void removeContributor(String magazineId, String contributorId, ResponseCallback<Map<String, Object>> callback) {
        // Uses the manager's current user.
        new RemoveContributorRequest(FlipboardManager.instance.getUser()).configure(magazineId, contributorId, callback);
    }

    private final class RemoveContributorRequest extends BaseRequest {

        private String magazineId;
        ResponseCallback<Map<String, Object>> callback;
        private String contributorId;

        RemoveContributorRequest(User user) {
            super(user);
        }

        public RemoveContributorRequest configure(String magazineId, String contributorId, ResponseCallback<Map<String, Object>> callback) {
            log.debug("remove contributor %s from %s", contributorId, magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            this.contributorId = contributorId;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildAuthUrl("/v1/curator/removeContributor", ownerUser, "target", magazineId, "contributorid", contributorId);
            log.debug("flap.removeContributor: url=%s", url);
            runFlapRequest(callback, url);
        }
    }

    private final class DeleteMagazineRequest extends BaseRequest {

        private String magazineId;
        ResponseCallback<Map<String, Object>> callback;

        public DeleteMagazineRequest(User user) {
            super(user);
        }

        public DeleteMagazineRequest configure(String magazineid, ResponseCallback<Map<String, Object>> callback) {
            log.debug("deleting magazine %s", magazineid);
            this.magazineId = magazineid;
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildAuthUrl("/v1/curator/destroyMagazine", ownerUser, "target", magazineId);
            log.debug("flap.deleteMagazine: url=%s", url);
            runFlapRequest(callback, url);
        }
    }

    private final class EditMagazineRequest extends BaseRequest {

        private String magazineId;
        private Section.MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        ResponseCallback<Map<String, Object>> callback;
        private boolean contributorsCanInvite;

        EditMagazineRequest(User user) {
            super(user);
        }

        public EditMagazineRequest configure(String magazineId, Section.MagazineVisibility visibility, String title, String description,
                String category, final boolean contributorsCanInvite, ResponseCallback<Map<String, Object>> callback) {
            log.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", magazineId, title, description, visibility,
                    category);
            this.magazineId = magazineId;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInvite = contributorsCanInvite;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // Keys and values go out as two parallel runs of repeated key and value parameters,
            // matched by position. A Boolean before a key or a value drops that pair when false.
            // With description null and category "art", the keys are magazineVisibility, title,
            // magazineContributorsCanInviteOthers and magazineCategory, and the values are the
            // visibility, the title, the invite flag and "art".
            String url = buildAuthUrl("/v1/curator/editMagazine", ownerUser, "target", magazineId,
                    "key", "magazineVisibility",
                    "key", "title", description != null,
                    "key", "description",
                    "key", "magazineContributorsCanInviteOthers",
                    category != null, "key", "magazineCategory",
                    "value", visibility,
                    "value", title,
                    description != null, "value", description,
                    "value", contributorsCanInvite,
                    category != null, "value", category);
            log.debug("flap.editMagazine: url=%s", url);
            runFlapRequest(callback, url);
        }
    }

    public final void promoteItemToCover(User user, String magazineId, FeedItem coverItem, ResponseCallback<Map<String, Object>> callback) {
        new PromoteCoverRequest(user).configure(magazineId, coverItem, callback);
    }

    private final class PromoteCoverRequest extends BaseRequest {

        private String magazineId;
        ResponseCallback<Map<String, Object>> callback;
        private FeedItem coverItem;

        PromoteCoverRequest(User user) {
            super(user);
        }

        public PromoteCoverRequest configure(String magazineId, FeedItem coverItem, ResponseCallback<Map<String, Object>> callback) {
            if (coverItem != null && coverItem.getTitle() != null) {
                log.debug("promoting item %s to cover of magazine %s", coverItem.getTitle(), magazineId);
            }
            this.magazineId = magazineId;
            this.coverItem = coverItem;
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            String url;

            // With no item, the coverItemId key is sent with an empty value.
            if (coverItem == null) {
                url = buildAuthUrl("/v1/curator/editMagazine", ownerUser,
                        "target", magazineId,
                        "key", "coverItemId",
                        "value", "");
            } else {
                String imageUrl = coverItem.getImageUrl();
                // The imageURL key and its value are added together, only when the item has an
                // image URL, so keys and values stay aligned.
                url = buildAuthUrl("/v1/curator/editMagazine", ownerUser,
                        "target", magazineId,
                        "key", "coverItemId",

                        imageUrl != null, "key", "imageURL",

                        "value", coverItem.getId(),

                        imageUrl != null, "value", imageUrl);
            }
            log.debug("flap.editMagazine: url=%s", url);
            runFlapRequest(callback, url);
        }
    }

    private final class RemoveItemRequest extends BaseRequest {

        private String magazineId;
        private String itemId;
        private String itemUrl;
        ResponseCallback<Map<String, Object>> callback;

        public RemoveItemRequest(User user) {
            super(user);
        }

        public RemoveItemRequest configure(String magazineId, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
            // The item must be non-null, because its title is read here for the log.
            log.debug("Removin item %s from magazine %s", item.getTitle(), magazineId);
            this.magazineId = magazineId;
            this.itemId = item.getId();
            this.itemUrl = item.getSourceURL();
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // The item is named both by its source URL and by its id.
            String url = buildAuthUrl("/v1/social/destroy", ownerUser, "url", itemUrl, "oid", itemId, "target", magazineId);
            log.debug("flap.removeItemFromMagazine: url=%s", url);
            runFlapRequest(callback, url);
        }
    }

    /** Looks up the source magazine url for a given source url. */
    private final class SourceMagazineRequest extends BaseRequest {

        private String sourceUrl = null;
        ResponseCallback<Map<String, Object>> callback;

        public SourceMagazineRequest(User user) {
            super(user);
        }

        public SourceMagazineRequest configure(String sourceUrl, ResponseCallback<Map<String, Object>> callback) {
            log.debug("Constructor request sourceMagazineURL for %s", sourceUrl);
            this.sourceUrl = sourceUrl;
            this.callback = callback;
            super.start();
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            String flapUrl = buildAuthUrl("/v1/users/sourceMagazineURL", ownerUser, "url", sourceUrl);
            log.debug("request sourceMagazinURL url: flapurl=%s", flapUrl);
            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(flapUrl).get().build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), Map.class);
                    if (result != null) {
                        if (ValueUtil.getBoolean(result, "success", false)) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(ValueUtil.getString(result, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                // The ApiException is reported with the prefix and its toString form, unlike the
                // other requests, which pass its message alone.
                callback.onError("unexpected exception: " + ae);
            } catch (IOException e) {
                log.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    private final class UploadImageRequest extends BaseRequest {
        private byte[] imageBytes;
        private String mimeType;
        ResponseCallback<Map<String, Object>> callback;

        public UploadImageRequest(User user) {
            super(user);
        }

        public UploadImageRequest configure(byte[] imageBytes, String mimeType, ResponseCallback<Map<String, Object>> callback) {
            log.debug("Upload image with mimetype %s ", mimeType);
            this.imageBytes = imageBytes;
            this.mimeType = mimeType;
            this.callback = callback;
            super.start();
            return this;
        }

        @Override
        protected void execute() {
            // Every upload is sent with type Avatar.
            String url = buildAuthUrl("/v1/flipboard/uploadImage", ownerUser, "type", "Avatar");
            log.debug("upload image: url=%s", url);
            try {
                // The image bytes form the raw body, labelled with the MIME type given to
                // configure.
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder()
                            .url(url)
                            .post(RequestBody.create(MediaType.parse(mimeType), imageBytes))
                            .build())
                      .execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), Map.class);
                    if (result != null) {
                        if (ValueUtil.getBoolean(result, "success", false)) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(ValueUtil.getString(result, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /** Marks several items in a section as read. */
    public final void markRead(User user, String sectionId, String service, Collection<FeedItem> items, ResponseCallback<Map<String, Object>> callback) {
        // An empty collection sends nothing and never calls the callback.
        if (items.size() > 0) {
            new MarkReadRequest(user).markRead(sectionId, service, items, callback);
        }
    }

    /** Sends multiple items as read or unread to flap. */
    private final class MarkReadRequest extends BaseRequest {
        String readOrUnread;
        String sectionId;
        /**
         * markUnread leaves it null, so unread requests carry no service parameter.
         */
        String serviceName;
        ResponseCallback<Map<String, Object>> callback;
        Collection<FeedItem> items;

        public MarkReadRequest(User user) {
            super(user);
        }

        public void markRead(String sectionId, String serviceName, Collection<FeedItem> items, ResponseCallback<Map<String, Object>> callback) {
            this.readOrUnread = "read";
            this.sectionId = sectionId;
            this.serviceName = serviceName;
            this.items = items;
            this.callback = callback;
            super.start();
        }

        public void markUnread(String sectionId, Collection<FeedItem> items, ResponseCallback<Map<String, Object>> callback) {
            this.readOrUnread = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            super.start();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            // The action is the path: /v1/social/read or /v1/social/unread.
            String flapUrl = buildAuthUrl("/v1/social/" + readOrUnread, ownerUser,
                    "sectionid", sectionId,
                    "service", serviceName);

            // The body is the repeated oid field. Ids a and b give oid=a&oid=b, with each id
            // encoded.
            StringBuilder requestBuilder = new StringBuilder();
            if (items != null) {
                for (FeedItem item : items) {
                    if (requestBuilder.length() > 0) {
                        requestBuilder.append("&");
                    }
                    requestBuilder.append("oid=");
                    requestBuilder.append(UrlEncoder.encode(item.getId()));
                }
            }

            String requestData = requestBuilder.toString();
            log.debug("flap.%s: url=%s?%s", readOrUnread, flapUrl, requestData);

            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(flapUrl).post(RequestBody.create(
                              MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), requestData.getBytes())).build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), Map.class);
                    if (result != null) {
                        if (ValueUtil.getBoolean(result, "success", false)) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(ValueUtil.getString(result, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                // Only IOException is caught here, and its message is passed on without a prefix.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
            }
        }
    }

    /** Receives the result of an action; a "relogin" answer names the service to log in again. */
    public interface ActionCallback extends ResponseCallback<Map<String, Object>> {
        /**
         * Called in place of onError(String) when the answer asks for a relogin. It names the
         * service to log in to.
         */
        void onError(String service, String message);
    }

    /** Sends the item as liked, or with like false as unliked. */
    public final void likeItem(User user, FeedItem item, boolean like, ActionCallback callback) {
        // No extras are passed, so the URL carries only the item's activity id.
        new LikeRequest(user, item).configure(like, null, callback);
    }

    /** Shares the item (its social id) at its service. */
    public final void shareItem(User user, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
        new ShareRequest(user, item).configure(callback);
    }

    /** Sends a single item as liked or unliked to flap. */
    private final class LikeRequest extends BaseRequest {
        final FeedItem item;
        boolean like;
        ActionCallback callback;
        private Bundle extras;

        public LikeRequest(User user, FeedItem item) {
            super(user);
            this.item = item;
        }

        public LikeRequest configure(boolean like, Bundle extras, ActionCallback callback) {
            this.like = like;
            this.callback = callback;
            this.extras = extras;

            super.start();
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            String action = like ? "like" : "unlike";
            String url = buildAuthUrl("/v1/social/" + action, ownerUser,
                    "oid", item.getItemActivityId());
            // Each extra is appended after the standard parameters, as an encoded key and an
            // encoded string value.
            if (extras != null) {
                for (String key : extras.keySet()) {
                    url += "&" + UrlEncoder.encode(key) + "=" + UrlEncoder.encode(extras.getString(key));
                }
            }
            log.debug("flap.%s: url=%s", action, url);

            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), Map.class);
                    if (result != null) {
                        if (ValueUtil.getBoolean(result, "success", false)) {
                            callback.onSuccess(result);
                        } else {
                            // A relogin action with a message goes to the two-argument onError
                            // with the service. Any other failure with a message goes to the plain
                            // onError, and a failure without errormessage calls neither.
                            String responseAction = ValueUtil.getString(result, "action");
                            String errorMessage = ValueUtil.getString(result, "errormessage");
                            if (errorMessage != null) {
                                if (responseAction != null && responseAction.equals("relogin")) {
                                    callback.onError(ValueUtil.getString(result, "service"), errorMessage);
                                } else {
                                    callback.onError(ValueUtil.getString(result, "errormessage"));
                                }
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /** Receives the results of a {@link SectionSearchRequest}. */
    public interface SearchCallback {
        /**
         * Called for each search result item.
         * @param query the search input used for this result
         * @param ri a {@link SearchResultItem}
         */
        void onResult(String query, SearchResultItem ri);

        /**
         * Called when the search has finished.
         * @param query the search input used for this result
         * @param timestamp the timestamp of the request
         */
        void onComplete(String query, long timestamp);

        /**
         * Called when the search has failed.
         * @param error the failure
         * @param query the search input used for this result
         * @param timestamp the timestamp of the request
         */
        void onError(Throwable error, String query, long timestamp);

        /**
         * Called with the categories found for the given search input.
         * @param query the search input used for this result
         * @param searchResultCategoryList a {@link List} of {@link SearchResultCategory}ies
         */
        void onCategories(String query, List<SearchResultCategory> searchResultCategoryList);

        /**
         * Called with the categories found for a "see more" request.
         * @param query the search input used for this result
         * @param searchResultCategoryList a {@link List} of {@link SearchResultCategory}ies
         * @param seeMoreSection the "see more" value of the request
         */
        void onCategoriesWithSeeMore(String query, List<SearchResultCategory> searchResultCategoryList, String seeMoreSection);
    }

    private final class SaveRequest extends BaseRequest {
        FeedItem item;
        String service;
        ResponseCallback<Map<String, Object>> callback;

        public SaveRequest(User user) {
            super(user);
        }

        public SaveRequest configure(String service, FeedItem item, ResponseCallback<Map<String, Object>> callback) {
            this.service = service;
            this.item = item;
            this.callback = callback;

            super.start();
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            // Sends the item's source URL, title and id with the chosen service. Null fields are
            // left out.
            String url = buildAuthUrl("/v1/social/save", ownerUser,
                    "url", item.getSourceURL(),
                    "service", service,
                    "title", item.getTitle(),
                    "oid", item.getId());
            log.debug("flap.save: service=%s url=%s", service, url);
            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), Map.class);
                    if (result != null) {
                        if (ValueUtil.getBoolean(result, "success", false)) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(ValueUtil.getString(result, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    private final class ShareRequest extends BaseRequest {
        final FeedItem item;
        ResponseCallback<Map<String, Object>> callback;

        public ShareRequest(User user, FeedItem item) {
            super(user);
            this.item = item;
        }

        public ShareRequest configure(ResponseCallback<Map<String, Object>> callback) {
            this.callback = callback;
            super.start();
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            // Uses the item's social id and the item's own service.
            String url = buildAuthUrl("/v1/social/share", ownerUser,
                    "oid", item.getSocialId(),
                    "service", item.getService());

            log.debug("flap.share: url=%s", url);
            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), Map.class);
                    if (result != null) {
                        if (ValueUtil.getBoolean(result, "success", false)) {
                            // The ad share metric is reported before the caller's onSuccess runs.
                            AdMetricValues adMetricValues = item.getAdMetricValues();
                            if (adMetricValues != null) {
                                AdReporter.report(adMetricValues.share, null, false);
                            }
                            callback.onSuccess(result);
                        } else {
                            callback.onError(ValueUtil.getString(result, "errormessage"));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /** Retries server errors (5xx) up to two times, doubling the delay after each wait. */
    public abstract class RetryingRequest extends BaseRequest {
        /**
         * When false, every attempt sets the form content type and, if any A/B tests are active,
         * posts them as repeated ab_test fields. When true, neither is added and the request is
         * sent without a body.
         */
        public boolean retryable = false;
        private final boolean isNoRetry;

        RetryingRequest(User user) {
            super(user);
            this.isNoRetry = false;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final void execute() {
            String url = getUrl();
            Response response;
            int retry = 1;
            boolean success = false;
            try {
                int delayMillis = 1000;
                while (true) {
                    log.debug("URL %s", url);
                    Request.Builder requestBuilder = ConnectivityMonitor.newRequestBuilder().url(url);
                    if (!retryable) {
                        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                        FormBody.Builder formEncoding = new FormBody.Builder();
                        String abTests = ExperimentManager.getAbTests();
                        if (!ValueUtil.isNullOrEmpty(abTests)) {
                            for (String abTest : abTests.split(",")) {
                                formEncoding.add("ab_test", abTest);
                            }
                            requestBuilder.post(formEncoding.build());
                        }
                    }
                    // Read on every attempt. The second value tells whether the default user agent
                    // was modified, and that case is tracked.
                    Pair<String, Boolean> pair = UiUtil.getUserAgent(FlapClient.this.context);
                    if (pair.second) {
                        // Report that the default user agent has been modified
                        UsageTracker.track(UsageEvent.EventAction.unwanted, "defaultUserAgent_modified");
                    }
                    String userAgent = pair.first;
                    if (userAgent != null) {
                        // The user agent passes through HeaderUtil.sanitize before it is used as a
                        // header.
                        requestBuilder.header("User-Agent", HeaderUtil.sanitize(userAgent));
                    } else {
                        // Report default user agent is null
                        UsageTracker.track(UsageEvent.EventAction.unwanted, "defaultUserAgent_null");
                    }

                    response = ConnectivityMonitor.getClient().newCall(requestBuilder.build()).execute();
                    try {
                        // Attempts are counted here. A 5xx raises retry to 2 and waits 1000 ms, a
                        // second 5xx raises it to 3 and waits 2000 ms, and a third raises it to 4,
                        // fails the limit and ends the loop as a failure. So at most three
                        // attempts are made.
                        if (response.code() >= 500 && response.code() < 600 && ++retry <= 3) {
                            try {
                                log.info("RETRY attempt %s after %s ms: %s", retry, delayMillis, url);
                                // An interrupt or other failure while waiting is reported, and the
                                // loop goes on to the next attempt.
                                Thread.sleep(delayMillis);
                                delayMillis *= 2;
                            } catch (Throwable ignored) {
                                DebugLog.REPORTER.info(ignored);
                            }
                        } else if (response.code() == 200) {
                            success = true;
                            if (isNoRetry) {
                                JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), FlintObject.class);
                            }
                            break;
                        } else {
                            success = false;
                            break;
                        }
                    } finally {
                        // Each attempt's response is closed before the next attempt or the end of
                        // the loop.
                        response.close();
                    }
                }

                if (!success) {
                    String errorMessage = "Unexpected response: " + response.message();
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                String errorMessage = ae.getMessage();
            } catch (Exception e) {
                log.error(e);
                String errorMessage = "unexpected exception: " + e;
            }
        }

        protected abstract String getUrl();
    }

    public final class UrlRequest extends RetryingRequest {
        String endpointPath;

        UrlRequest(User user) {
            super(user);
        }

        /**
         * Stores the path and starts at once. getUrl returns it unchanged and buildAuthUrl is not
         * applied, so it has to be a complete URL.
         */
        public final UrlRequest setEndpointPath(String endpointPath) {
            this.endpointPath = endpointPath;
            super.start();
            return this;
        }

        @Override
        protected final String getUrl() {
            return endpointPath;
        }
    }

    public final void fetchCommentary(User user, List<String> oids, CommentaryCallback callback) {
        new CommentaryRequest(user).configure(oids, "/v1/social/commentary", callback);
    }

    public final void shareWithComment(String commentaryOid, String text, String service, List<String> targets, String url,
            Section sourceSection, ActionCallback callback) {
        // Uses the manager's current user.
        new ComposeRequest(FlipboardManager.instance.getUser(), commentaryOid, sourceSection).configure(text, service, targets, url, callback);
    }

    /** Function to invoke with the result of {@link #fetchCommentary}. */
    public interface CommentaryCallback extends ResponseCallback<CommentaryResult> {
    }

    private final class CommentaryRequest extends BaseRequest {
        List<String> oids;
        CommentaryCallback callback;
        private String pageKey;
        /**
         * configure always replaces this initial value with its endpoint argument.
         */
        private String endpoint = "/v1/social/commentary";

        CommentaryRequest(User user) {
            super(user);
        }

        public CommentaryRequest configure(List<String> oids, String endpoint, CommentaryCallback callback) {
            this.oids = oids;
            this.callback = callback;
            this.endpoint = endpoint;
            this.pageKey = null;

            super.start();
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            // Each oid is sent as its own oid parameter, for example oid=a&oid=b. pageKey is null
            // here and left out.
            String url = buildAuthUrl(endpoint, ownerUser, "oid", oids, "pageKey", pageKey);

            log.debug("flap.commentary: url=%s", url);
            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    CommentaryResult result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), CommentaryResult.class);
                    callback.onSuccess(result);
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    private final class ActivityRequest extends BaseRequest {
        List<String> oids;
        CommentaryCallback callback;

        ActivityRequest(User user) {
            super(user);
        }

        public ActivityRequest configure(List<String> oids, CommentaryCallback callback) {
            this.oids = oids;
            this.callback = callback;

            super.start();
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            String url = buildAuthUrl("/v1/social/activity", ownerUser, "oid", oids);

            log.debug("flap.activity: url=%s", url);
            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    CommentaryResult result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), CommentaryResult.class);
                    // A null parse result is reported through onError rather than passed to
                    // onSuccess.
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError("CommentaryResult is null");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    private final class ComposeRequest extends BaseRequest {
        private final String commentaryOid;
        private final Section section;
        String message;
        private String service;
        private List<String> targets;
        private String url = null;

        ActionCallback callback;

        ComposeRequest(User user, String commentaryOid, Section section) {
            super(user);
            this.commentaryOid = commentaryOid;
            this.section = section;
        }

        public ComposeRequest configure(String message, String service, List<String> targets, String url, ActionCallback callback) {
            log.debug("Compose message: \"%s\" to be sent on %s", message, service);
            this.message = message;
            this.service = service;
            this.targets = targets;
            this.url = url;
            this.callback = callback;

            super.start();
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            String sectionId = null;
            // The section id is sent only when the section has a non-empty remote id.
            if (section != null && !ValueUtil.isNullOrEmpty(section.tocSection.getRemoteid())) {
                sectionId = section.tocSection.getRemoteid();
            }

            String url;
            // Without a commentary oid the post goes to compose with a message field; with one it
            // goes to shareWithComment with text and oid. Targets become repeated target
            // parameters.
            if (commentaryOid == null) {
                url = buildAuthUrl("/v1/social/compose", ownerUser,
                        "message", message,
                        "service", service,
                        "url", this.url,
                        "sectionid", sectionId,
                        "target", targets);
            } else {
                url = buildAuthUrl("/v1/social/shareWithComment", ownerUser,
                        "text", message,
                        "service", service,
                        "oid", commentaryOid,
                        "url", this.url,
                        "sectionid", sectionId,
                        "target", targets);
            }

            log.debug("flap.shareWithComment: url=%s", url);
            try {
                Response response = ConnectivityMonitor.getClient().newCall(
                      ConnectivityMonitor.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonMapper.parse(ConnectivityMonitor.getBodyStream(response), Map.class);
                    if (result != null) {
                        if (ValueUtil.getBoolean(result, "success", false)) {
                            callback.onSuccess(result);
                        } else {
                            boolean sentReauthError = false;
                            // Looks through the per-target answers for the first relogin request
                            // that names a service. That one goes to the two-argument onError with
                            // the top-level message, and the plain onError is used only if none is
                            // found.
                            Map<String, Object> targetResponses = ValueUtil.getMap(result, "targetResponses");
                            String errorMessage = ValueUtil.getString(result, "errormessage");
                            if (targetResponses != null) {
                                for (String key : targetResponses.keySet()) {
                                    Map<String, Object> targetResponse = ValueUtil.getMap(targetResponses, key);
                                    String responseAction = ValueUtil.getString(targetResponse, "action");
                                    String responseService = ValueUtil.getString(targetResponse, "service");

                                    if (responseService != null && responseAction != null && responseAction.equals("relogin")) {
                                        sentReauthError = true;
                                        callback.onError(responseService, errorMessage);
                                        break;
                                    }
                                }
                            }

                            if (!sentReauthError) {
                                callback.onError(errorMessage);
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (ConnectivityMonitor.ApiException ae) {
                callback.onError(ae.getMessage());
            } catch (IOException e) {
                log.error(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /** Gets a follow list in flap format for the current user and service. */
    private final class FollowListRequest extends BaseRequest {
        public FollowEndpoint endpoint;
        public List<String> emails;
        public String userId;
        public String pageKey;
        public boolean showStaffPicks;
        public ResponseCallback<Map<String, Object>> callback;
        /**
         * Sent as the service parameter; the default holds unless a caller sets another value.
         */
        public String service = "flipboard";

        public FollowListRequest(User user) {
            super(user);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            // Each email is lowercased, suffixed with "friend" and passed through ValueUtil.hash,
            // so the addresses are sent only in that form.
            List<String> cleanEmails = null;
            if (emails != null) {
                cleanEmails = new ArrayList<>();
                for (String email : emails) {
                    cleanEmails.add(ValueUtil.hash(email.toLowerCase() + "friend"));
                }
            }
            // showStaffPicks is boxed into a non-null Boolean in a value position, so it is always
            // sent, as true or false.
            String url = buildAuthUrl(endpoint.endpoint,
                    ownerUser,
                    "pageKey", pageKey,
                    "service", service,
                    "serviceUserid", userId,
                    "email", cleanEmails,
                    "showStaffPicks", showStaffPicks);
            log.debug("flap.followList: url=%s", url);

            runFlapRequest(callback, url);
        }
    }

    /** Endpoints used by {@link FollowListRequest}. */
    public enum FollowEndpoint {
        FOLLOWERS("/v1/social/followers"),
        FOLLOWING("/v1/social/follows"),
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");
        /**
         * The path passed to buildAuthUrl for each kind of list.
         */
        public String endpoint;

        FollowEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    public final void requestApiToken(User user, String apiClientId, ResponseCallback<Map<String, Object>> callback) {
        new ApiTokenRequest(user).configure(apiClientId, callback);
    }

    private final class ApiTokenRequest extends BaseRequest {
        ResponseCallback<Map<String, Object>> tokenCallback;
        String apiClientId;

        ApiTokenRequest(User user) {
            super(user);
        }

        public ApiTokenRequest configure(String apiClientId, ResponseCallback<Map<String, Object>> callback) {
            log.debug("requesting api token");
            this.apiClientId = apiClientId;
            this.tokenCallback = callback;

            super.start();
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            String url = buildAuthUrl("/v1/users/getApiToken", ownerUser, "client_id", apiClientId);
            log.debug("flap.geAPIToken: url=%s", url);
            runFlapRequest(tokenCallback, url);
        }
    }

    private final class ConvertTokenRequest extends BaseRequest {
        ResponseCallback<Map<String, Object>> tokenCallback;
        private String oauthToken;

        public ConvertTokenRequest(User user) {
            super(user);
        }

        public ConvertTokenRequest configure(String oauthToken, ResponseCallback<Map<String, Object>> callback) {
            log.debug("converting oauth token");
            this.oauthToken = oauthToken;
            this.tokenCallback = callback;

            super.start();
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void execute() {
            String url = buildAuthUrl("/v1/users/convertToken", ownerUser, "token", this.oauthToken);
            // Only the path is logged, keeping the token in the query out of the log.
            log.debug("flap.convertToken: url=%s", withoutQuery(url));
            runFlapRequest(tokenCallback, url);
        }
    }

    /**
     * Adds the standard query to a URL the caller supplies, without baseUrl or a user path
     * segment. userid is added only for a user who is not anonymous. With locale zh_TW, lang
     * becomes zh-Hant and locale stays zh_TW.
     */
    public final String buildUrl(String url, User user) {
        StringBuilder builder = new StringBuilder(128);
        builder.append(url);

        Locale locale = Locale.getDefault();
        String rawLang = locale.getLanguage();
        String lang = locale.toString();
        lang = localeForFlap(rawLang, lang);

        builder.append(StringFormatUtil.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
                FlipboardManager.getUdid(), FlipboardManager.getTuuid(),
                getClientVersion(),
                UrlEncoder.encode(getDeviceInfo()),
                UrlEncoder.encode(lang), UrlEncoder.encode(locale.toString()),
                AppContext.getScreenSize()
        ));

        if (!user.isAnonymous()) {
            builder.append("&userid=").append(user.userId);
        }

        return builder.toString();
    }

    /** Based on lang and locale, what locale string ought to be given to the flap servers? */
    public static String localeForFlap(String rawLang, String lang) {
        // Only Chinese gets a script tag: zh_TW and zh_HK give zh-Hant, and every other string
        // starting with zh gives zh-Hans. Other locales send only the language, so de_DE gives de.
        // A Locale string with a script, such as zh_TW_#Hant, matches neither exact value and
        // gives zh-Hans.
        if (lang.startsWith("zh")) {
            if (lang.equals("zh_TW") || lang.equals("zh_HK")) {
                lang = "zh-Hant";
            } else {
                lang = "zh-Hans";
            }
        } else {
            lang = rawLang;
        }

        return lang;
    }

    /** Gets the fully encoded flap auth url for the request in question. */
    public final String buildAuthUrl(String path, User user, Object... args) {

        // The content guide locale preference defaults to the full locale string and is sent as
        // locale_cg.
        SharedPreferences sharedPreferences = FlipboardManager.getPreferences();
        Locale locale = Locale.getDefault();
        String rawLang = locale.getLanguage();
        String lang = locale.toString();
        String contentGuideLocale = sharedPreferences.getString("content_guide_locale", lang);

        // Appended without encoding, as jobid.
        String jobId = ConnectivityMonitor.getJobId();

        lang = localeForFlap(rawLang, lang);

        StringBuilder builder = new StringBuilder(128);
        // The user id appears twice, as the last path segment and as userid, with 0 when user is
        // null. For path /v1/social/like and user 42, the URL starts with
        // baseUrl/v1/social/like/42?userid=42.
        builder.append(baseUrl).append(path).append("/").append(user == null ? 0 : user.userId);
        builder.append(StringFormatUtil.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s",
                user == null ? 0 : user.userId, FlipboardManager.getUdid(), FlipboardManager.getTuuid(),
                getClientVersion(),
                UrlEncoder.encode(getDeviceInfo()),
                UrlEncoder.encode(lang), UrlEncoder.encode(locale.toString()),
                AppContext.getScreenSize(), UrlEncoder.encode(contentGuideLocale)));
        // Add job id
        builder.append(String.format("&jobid=%s", jobId));
        // Request parameters go last
        appendParams(builder, args);
        return builder.toString();
    }

    /**
     * Read by every buildAuthUrl call, so a change to the server_baseurl preference affects only
     * requests built afterwards.
     */
    String baseUrl;
    private SharedPreferences.OnSharedPreferenceChangeListener baseUrlListener;

    /** Returns the url up to its query string, for logging. */
    private static String withoutQuery(String url) {
        // Keeps everything before the first '?': "a/b?c=1" gives "a/b". A URL without a query is
        // returned whole.
        int query = url.indexOf('?');
        return query >= 0 ? url.substring(0, query) : url;
    }

    private static String appendParams(StringBuilder builder, Object... params) {
        // params are key/value pairs; a Boolean before a pair tells whether that pair is included
        for (int i = 0; i < params.length; i++) {
            // The index also moves inside the loop body. A plain pair at k reads key k and value
            // k+1, and the loop resumes at k+2. A true flag at f reads key f+1 and value f+2 and
            // resumes at f+3, while a false flag skips all three entries.
            Object key = params[i++];
            if (key instanceof Boolean) {
                if (Boolean.FALSE.equals(key)) {
                    i += 1;
                    continue;
                }
                key = params[i++];
            }

            Object value = params[i];
            // A null value drops the whole pair, key included.
            if (value != null) {
                // Arrays and lists repeat the key for each element: key oid with ["a","b"] gives
                // &oid=a&oid=b. Keys are appended as given; only values are encoded.
                if (value instanceof Object[]) {
                    for (Object arrayItem : (Object[]) value) {
                        builder.append("&").append(key).append('=').append(
                              UrlEncoder.encode(arrayItem.toString()));
                    }

                } else if (value instanceof List<?>) {
                    for (Object listItem : ((List<?>) value)) {
                        builder.append("&").append(key).append('=').append(
                              UrlEncoder.encode(listItem.toString()));
                    }
                } else {
                    builder.append("&").append(key).append('=').append(
                          UrlEncoder.encode(value.toString()));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Package-private. It reads server_baseurl from the private flipboard_settings preferences and
     * falls back to the default base URL when the key is absent.
     */
    FlapClient(Context context) {
        this.context = context;

        SharedPreferences sharedPreferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);

        baseUrl = sharedPreferences.getString("server_baseurl", "https://flap.example");

        // If HttpUrl.parse returns null for the stored value, a toast tells the user and the default host is
        // used.
        if (HttpUrl.parse(baseUrl) == null) {
            Toast.makeText(AppContext.getContext(), "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show();
            baseUrl = "https://flap.example";
        }

        // Keeps baseUrl in sync with the "server_baseurl" preference
        // Kept in a field: SharedPreferences holds its listeners only weakly.
        sharedPreferences.registerOnSharedPreferenceChangeListener(baseUrlListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the "server_baseurl" key updates baseUrl. The new value is used as read,
                // without the HttpUrl.parse check done at construction.
                if ("server_baseurl".equals(key)) {
                    baseUrl = sharedPreferences.getString("server_baseurl", "https://flap.example");
                }
            }
        });
    }
}
