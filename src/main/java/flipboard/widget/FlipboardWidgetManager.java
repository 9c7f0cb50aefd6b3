/*
 * Keeps home-screen widgets of two widget classes supplied with items from the signed-in user's
 * current section and schedules their periodic refresh. A lazily created singleton listens to that
 * section, and after each finished update it rebuilds a shuffled list of image-bearing items,
 * broadcasts an update to every widget and resets a repeating alarm. AlarmReceiver handles that
 * alarm and the boot broadcast, decides whether enough time has passed and the network is usable,
 * and then starts a fetch of cover stories and the section. The widget count, the update interval
 * and the last alarm time are kept in a private preferences file. WidgetItem resolves an item's
 * image URLs up front and loads them as one observable.
 */
package flipboard.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import flipboard.app.AppContext;
import flipboard.io.ConnectivityMonitor;
import flipboard.model.FeedItem;
import flipboard.service.FeedConfig;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.User;
import flipboard.service.WidgetFilter;
import flipboard.toolbox.Listener;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.util.DebugLog;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;

/**
 * Listens to Section change events, with the section as sender, and also registers anonymous
 * listeners on the manager and the connectivity monitor; all of them share the fields below.
 */
final public class FlipboardWidgetManager implements Listener {
    final static DebugLog log = DebugLog.create("widget");

    /**
     * Reaches resetAlarm for any non-empty action, but only a boot or the widget alarm action can
     * start a refresh.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.log("FlipboardWidgetManager.onReceive: %s", intent);

            FlipboardWidgetManager manager = getInstance();
            String action = intent.getAction();
            long interval = manager.getUpdateInterval();

            // A value of -1 means the count was never stored, so the system is asked how many
            // widgets exist before deciding.
            if (manager.widgetCount == -1) {
                manager.refreshWidgetCount();
            }
            // With no widgets, a zero or unset (-1) interval, or no action, nothing runs and no
            // alarm is set again.
            final boolean shouldPerform = manager.widgetCount > 0 && interval > 0 && !TextUtils.isEmpty(action);
            if (shouldPerform) {
                boolean manual = false;

                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    // after a reboot, update right away if a full interval has passed since the last alarm,
                    // otherwise only wait for the rest of the interval
                    long now = System.currentTimeMillis();
                    // Defaulting to now makes delta 0, so a boot with no recorded alarm waits a
                    // full interval.
                    long lastAlarm = manager.prefs.getLong(PREF_KEY_LAST_WIDGET_ALARM_UPDATE, now); // default to now
                    long delta = now - lastAlarm;
                    if (delta >= interval) {
                        manual = true;
                    } else {
                        // For example, an interval of 3,600,000 ms and 1,000,000 ms since the last
                        // alarm gives a first delay of 2,600,000 ms.
                        interval -= delta;
                    }
                }

                // The timestamp is written before the refresh checks, so the next boot measures
                // from this alarm even when no refresh starts.
                if (manual || WIDGET_ALARM_ACTION.equals(action)) {
                    manager.prefs.edit().putLong(PREF_KEY_LAST_WIDGET_ALARM_UPDATE, System.currentTimeMillis()).apply();

                    User user = FlipboardManager.instance.getUser();
                    long now = System.currentTimeMillis();
                    // only refresh when a full interval has passed and the network may be used
                    boolean refreshStarted;
                    // Uses the possibly shortened interval from the boot branch; e.g. a refresh
                    // 1,200,000 ms ago with a 3,600,000 ms interval is skipped.
                    if (now - user.lastRefreshTime < interval) {
                        User.log.info("not performing refresh cover stories: only %,d sec since last",
                                (now - user.lastRefreshTime) / DateUtils.SECOND_IN_MILLIS);
                        refreshStarted = false;
                    } else if (FlipboardManager.isOffline()) {
                        User.log.info("network not connected");
                        refreshStarted = false;
                    } else if (FlipboardManager.isRefreshDisabled()) {
                        refreshStarted = false;
                    } else if (ConnectivityMonitor.isPaused()) {
                        refreshStarted = false;
                    } else {
                        user.fetchCoverStories();
                        refreshStarted = true;
                    }

                    if (refreshStarted) {
                        boolean fetchStarted = false;
                        // The feed config flag picks between the section updater and a section
                        // fetch that must be started explicitly.
                        if (FeedConfig.getInstance().UseNewUpdateFeed) {
                            fetchStarted = SectionUpdater.INSTANCE.refreshSection(FlipboardManager.instance.getUser().currentSection);
                        } else {
                            FlapClient.SectionFetch sectionFetch = FlipboardManager.instance.newSectionFetchWithFlag(FlipboardManager.instance.getUser(), false);
                            // The fetch is started only when a page request was queued; otherwise
                            // fetchStarted stays false and nothing is traced.
                            if (sectionFetch.fetchSectionPage(FlipboardManager.instance.getUser().currentSection, null, null)) {
                                sectionFetch.start();
                                fetchStarted = true;
                            }
                        }

                        if (fetchStarted) {
                            // Takes only the first FETCH_ENDED or EXCEPTION message, so the trace
                            // ends once the fetch ends; the subscriber itself does nothing with
                            // it.
                            manager.section.changes.ofTypes(new Section.FetchMessage[] {Section.FetchMessage.FETCH_ENDED, Section.FetchMessage.EXCEPTION}).first()
                                    .compose(ConnectivityMonitor.createTrace("Widget updateFeed"))
                                    .subscribe();
                        }
                    }

                    log.log("updating cover stories: %s", intent);
                }

                // The first delay may be the shortened remainder after a boot, while resetAlarm
                // repeats at the full stored interval.
                manager.resetAlarm(interval);
            }
        }
    }

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    static FlipboardWidgetManager instance;

    final Context context;
    final SharedPreferences prefs;

    // there is only one section, so everything can be shared
    Section section;
    /**
     * Set by an EXCEPTION event and cleared by the next END_UPDATE, which then keeps the old
     * items.
     */
    boolean sectionFailed;
    ArrayList<WidgetItem> widgetItems;
    SparseIntArray itemCounts;
    /**
     * When true, the next connectivity event seen while online triggers one widget update and
     * clears the flag.
     */
    boolean waitingForNetwork;
    /**
     * -1 means unknown; any other value mirrors the preference, which is removed when the count is
     * zero.
     */
    int widgetCount = -1;

    /**
     * Synchronized so concurrent first calls cannot build two managers.
     */
    public static synchronized FlipboardWidgetManager getInstance() {
        if (instance == null) {
            instance = new FlipboardWidgetManager(AppContext.getContext());
        }
        return instance;
    }

    private FlipboardWidgetManager(Context context) {
        this.context = context;
        prefs = getPrefs(context);

        widgetItems = new ArrayList<WidgetItem>();
        itemCounts = new SparseIntArray();
        // A count of zero is stored by removing the key, so it reads back as -1 and makes the
        // receiver recount.
        widgetCount = prefs.getInt(PREF_WIDGET_COUNT, -1);

        User user = FlipboardManager.instance.getUser();
        section = user.currentSection;

        // When no user is logged in at construction, the section gets no listener here and is
        // picked up only after RESET_SECTIONS.
        if (user.isLoggedIn()) {
            section.addListener(this);
            if (FlipboardManager.instance.getUser().isLoggedIn()) {
                // An empty item list asks for a refresh; a non-empty one rebuilds the items and
                // redraws the widgets.
                section.observeItems().subscribe(new Action1<List<FeedItem>>() {
                    @Override
                    public void call(List<FeedItem> items) {
                        if (items.isEmpty()) {
                            SectionUpdater.INSTANCE.refreshSection(section);
                        } else {
                            populateItems(section);
                            updateWidgets();
                        }
                    }
                });
            }
        }
        FlipboardManager.instance.addListener(new Listener() {
            @Override
            public void onEvent(Object sender, Object event, Object value) {
                // Moves the listener from the old section to the new one, so later events from the
                // old section no longer arrive here.
                if (event == FlipboardManager.Event.RESET_SECTIONS) {
                    section.removeListener(FlipboardWidgetManager.this);
                    section = FlipboardManager.instance.getUser().currentSection;
                    section.addListener(FlipboardWidgetManager.this);
                    log.log("switch user/section: %s", section);
                    populateItems(section);
                    rescheduleAlarm();
                }
            }
        });

        ConnectivityMonitor.INSTANCE.addListener(new Listener() {
            @Override
            public void onEvent(Object sender, Object event, Object value) {
                // Clears the flag first so repeated connectivity events trigger only one update.
                if (!FlipboardManager.isOffline() && waitingForNetwork) {
                    waitingForNetwork = false;
                    updateWidgets();
                }
            }
        });
    }

    /**
     * Sums the widget instances of both widget classes and stores the total.
     */
    void refreshWidgetCount() {
        int widgetCount = 0;

        Class[] clazzes = new Class[] {FlipboardWidgetSmall.class, FlipboardWidgetMedium.class};
        for (Class clazz : clazzes) {
            int[] widgets = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, clazz));
            widgetCount += widgets.length;
        }
        updateWidgetCount(widgetCount);
    }

    private void updateWidgetCount(int newCount) {
        // Negative counts are clamped to zero; the preference is written only when the count
        // changes.
        if (newCount < 0) {
            newCount = 0;
        }
        if (widgetCount != newCount) {
            log.log("widget count=%d", newCount);
            widgetCount = newCount;

            if (widgetCount == 0) {
                prefs.edit().remove(PREF_WIDGET_COUNT).apply();
            } else {
                prefs.edit().putInt(PREF_WIDGET_COUNT, widgetCount).apply();
            }
        }
    }

    /**
     * Widgets are allowed to update only for a logged-in user.
     */
    static boolean canUpdate() {
        User user = FlipboardManager.instance.getUser();
        return user.isLoggedIn();
    }

    /**
     * Updates all widgets.
     * @return Number of widgets.
     */
    public int updateWidgets() {
        // Sends one broadcast per widget id, each carrying only that id, and records the total as
        // the new count.
        Class[] clazzes = new Class[] { FlipboardWidgetSmall.class, FlipboardWidgetMedium.class };
        int widgetCount = 0;

        for (Class clazz : clazzes) {
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, clazz));
            for (int widgetId : ids) {
                log.log("update widget %s, %d", clazz.getName(), widgetId);

                Intent intent = new Intent(context, clazz);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                context.sendBroadcast(intent);
                widgetCount++;
            }
        }

        updateWidgetCount(widgetCount);
        return widgetCount;
    }

    /**
     * Starts loading the section's items before returning it; returns null when no section is set.
     */
    synchronized public Section getSection() {
        if (section != null) {
            section.loadItems();
        }
        return section;
    }

    @Override
    public void onEvent(Object sender, Object event, Object value) {
        // The casts assume the sender is a Section and the event a SectionChange; any other type
        // throws ClassCastException.
        Section section = (Section)sender;
        Section.SectionChange message = (Section.SectionChange)event;
        log.log("section update: %s -> %s, status=%s", section, message, sectionFailed);

        // Ignores events from a section that is no longer the current one.
        if (section != this.section) {
            return;
        }

        if (message == Section.SectionChange.EXCEPTION) {
            sectionFailed = true;
        } else if (message == Section.SectionChange.END_UPDATE) {
            // After a failed update the previous items are kept, but the widgets are still redrawn
            // and the alarm reset.
            if (sectionFailed) {
                sectionFailed = false;
            } else if (section.getHasItems()) {
                populateItems(section);
            }
            updateWidgets();
            rescheduleAlarm();
        }
    }

    /**
     * Depth-first and in order, so items inside groups, even nested ones, take the group's place
     * in the flat list.
     */
    private static void flattenItems(List<FeedItem> flattenedItems, List<FeedItem> items) {
        Iterator<FeedItem> i = items.iterator();
        while (i.hasNext()) {
            FeedItem item = i.next();
            if (item.isGroup()) {
                flattenItems(flattenedItems, item.getItems());
            } else {
                flattenedItems.add(item);
            }
        }
    }

    public boolean hasWidgetItems() {
        return !widgetItems.isEmpty();
    }

    /**
     * Synchronized so a rebuild cannot interleave with another rebuild or with getSection.
     */
    public synchronized void populateItems(Section section) {
        widgetItems.clear();
        itemCounts.clear();

        FeedConfig config = FeedConfig.getInstance();
        int maxItems = config.maxNumberWidgetItems;

        // flatten the items then get the first N with images
        boolean full = false;
        List<FeedItem> flattenedItems = new ArrayList<FeedItem>();
        flattenItems(flattenedItems, section.items);

        // Stops after maxItems accepted items; e.g. with maxItems 5 the loop ends at the fifth
        // one, and with 0 it ends after the first.
        for (int i = 0, n = flattenedItems.size(); !full && i < n; i++) {
            FeedItem item = flattenedItems.get(i);
            if (!WidgetFilter.isEligible(item)) {
                continue;
            }

            WidgetItem widgetItem = new WidgetItem(item);
            // An item must be non-NSFW, have an available image and not be muted by the user
            // before its image size is checked.
            final boolean itemIsOkToShow = item.getNsfw() == 0 && item.getAvailableImage() != null && !FlipboardManager.instance.getUser().isMuted(item);
            if (itemIsOkToShow) {
                // Lets an album through when its first child's image is wider than 200 px, even if
                // its own image is not.
                final boolean hasOkAlbumImage = item.isAlbum() && item.getItems() != null && !item.getItems().isEmpty() && item.getItems().get(0).getAvailableImage() != null && item.getItems().get(0).getAvailableImage().getOriginal_width() > 200 && widgetItem.imageUrl != null;
                final boolean mainImageIsOk = item.getAvailableImage().getOriginal_width() > 200 && widgetItem.imageUrl != null && item.getNsfw() == 0;
                if (mainImageIsOk || hasOkAlbumImage) {
                    widgetItems.add(widgetItem);
                    full = widgetItems.size() >= maxItems;
                }
            }
        }
        // Selection keeps feed order, so the first eligible items are chosen, but the widgets show
        // them in random order.
        Collections.shuffle(widgetItems);
    }

    private final static String WIDGET_ALARM_ACTION = "widget_alarm_update";
    private final static String PREF_KEY_LAST_WIDGET_ALARM_UPDATE = "pref_key_last_widget_alarm_update";
    static final String PREF_WIDGET_COUNT = "widget_count";
    private final static String PREF_KEY_MIGRATED_WIDGET_UPDATES = "pref_key_migrated_widget_updates";

    public long getUpdateInterval() {
        int interval = prefs.getInt("widget_updates", -1);
        // Values from 1 to 3,599,999 are read as seconds, converted to millis and saved back; e.g.
        // 3600 becomes 3,600,000. The converted value is remembered, so one under an hour (1800
        // gives 1,800,000) is not converted again when read again. An unset value returns -1,
        // which every caller treats as disabled.
        if (interval > 0 && interval < DateUtils.HOUR_IN_MILLIS && interval != prefs.getInt(PREF_KEY_MIGRATED_WIDGET_UPDATES, 0)) { // migrate seconds to millis
            interval *= 1000;
            prefs.edit().putInt("widget_updates", interval).putInt(PREF_KEY_MIGRATED_WIDGET_UPDATES, interval).apply();
        }
        return interval;
    }

    /**
     * The timeout sets only the first firing; later firings repeat at the stored interval, and
     * when that interval is not positive the alarm stays cancelled.
     */
    public void resetAlarm(long timeout) {
        log.log("resetAlarm at %,dms", timeout);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(WIDGET_ALARM_ACTION);
        // The same request code and action each time make cancel and the new alarm refer to one
        // PendingIntent, so alarms never pile up.
        PendingIntent pending = PendingIntent.getBroadcast(context, 8276, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long interval = getUpdateInterval();
        alarmManager.cancel(pending);

        if (interval > 0) {
            // ELAPSED_REALTIME counts from boot and does not wake the device; the inexact repeat
            // lets the system shift the firing times.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + timeout, interval, pending);
        }
    }

    /**
     * Uses the full interval as both the first delay and the repeat.
     */
    public void rescheduleAlarm() {
        resetAlarm(getUpdateInterval());
    }

    /**
     * Item-specific fields are added to the tap event only when an item is given; section and item
     * ids may be null.
     */
    public static void trackWidgetTap(Intent intent, String partnerId, String itemId, FeedItem item) {
        FlipboardManager.trackSource("widget");

        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.widget)
                .set(CommonEventData.type, intent.getStringExtra(FlipboardWidget.EXTRA_TYPE))
                .set(CommonEventData.method, intent.getStringExtra(FlipboardWidget.EXTRA_METHOD))
                .set(CommonEventData.section_id, partnerId)
                .set(CommonEventData.item_id, itemId);

        if (item != null) {
            event.set(CommonEventData.item_partner_id, item.getPartnerID());
            event.set(CommonEventData.url, item.getSourceURL());
        }

        event.submit();

        // strip out intent in case of re-use
        intent.removeExtra("launch_from");
        intent.removeExtra(FlipboardWidget.EXTRA_TYPE);
        intent.removeExtra(FlipboardWidget.EXTRA_METHOD);
        intent.removeExtra("extra_opened_from_widget");
    }

    /**
     * All widget state shares this one private preferences file, including the keys read by the
     * receiver.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
    }

    /**
     * Captures an item's image URLs once so widget rendering and image loading use the same
     * values.
     */
    static final class WidgetItem {
        final FeedItem item;
        final FeedItem referredItem;
        final String imageUrl;
        final String authorImageUrl;
        /**
         * Counts the URLs found, from 0 to 2, and is used only in the load log line.
         */
        int imageCount;

        WidgetItem(FeedItem item) {
            this.item = item;

            // if failing to fetch author, try using the first referred item.
            FeedItem referredItem = null;
            // Only the first referring item is kept, and it is used solely as a fallback source
            // for the author image.
            if (item.getReferredByItems() != null && !item.getReferredByItems().isEmpty()) {
                referredItem = item.getReferredByItems().get(0);
            }
            this.referredItem = referredItem;

            // pre-fetch these attributes
            String imageUrl = item.getImageUrl();
            if (imageUrl != null) {
                this.imageUrl = imageUrl;
                imageCount++;
            } else {
                this.imageUrl = null;
            }
            String authorImageUrl = null;
            // fetches smallest url when there is an author and an authorImage
            if (item.getAuthorDisplayName() != null && item.getAuthorImage() != null) {
                authorImageUrl = item.getAuthorImage().getSmallestAvailableUrl();
                imageCount++;
            } else if (referredItem != null && referredItem.getAuthorImage() != null) {
                authorImageUrl = referredItem.getAuthorImage().getSmallestAvailableUrl();
                imageCount++;
            }
            this.authorImageUrl = authorImageUrl;
        }

        /**
         * Synchronized on the item so concurrent calls build their observables one at a time.
         */
        synchronized final Observable<WidgetItem> loadImages() {
            final long timeout = 60 * DateUtils.SECOND_IN_MILLIS;
            log.log("load %s, count=%d, timeout=%,d", item.getId(), imageCount, timeout);

            List<Observable<?>> observables = new ArrayList<>(2);
            Observable<?> imageObservable;

            if (imageUrl != null) {
                // The main image is requested at full screen size; the author image below at a
                // fixed 64 by 64.
                DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
                imageObservable = ImageLoader.with(AppContext.getContext()).load(imageUrl).asBitmapObservable(metrics.widthPixels, metrics.heightPixels);
                observables.add(imageObservable);
            }

            if (authorImageUrl != null) {
                imageObservable = ImageLoader.with(AppContext.getContext()).load(authorImageUrl).asBitmapObservable(64, 64);
                observables.add(imageObservable);
            }

            // With no URLs there is nothing to load, so the item is emitted at once.
            if (observables.isEmpty()) {
                return Observable.just(this);
            }

            // zip emits once all images have loaded; a timeout after 60 seconds or any load error
            // still emits this item, so the caller always gets it.
            return Observable.zip(observables, new FuncN<WidgetItem>() {
                @Override
                public WidgetItem call(Object... args) {
                    return WidgetItem.this;
                }
            }).timeout(timeout, TimeUnit.MILLISECONDS)
                    .onErrorReturn(new Func1<Throwable, WidgetItem>() {
                        @Override
                        public WidgetItem call(Throwable error) {
                            return WidgetItem.this;
                        }
                    });
        }
    }
}
