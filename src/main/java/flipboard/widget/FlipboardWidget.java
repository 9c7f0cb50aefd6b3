package flipboard.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A home-screen widget: it shows one of the items the widget manager picked (title and image),
 * the next one on each update, or a plain message while there are none. A tap opens the app and is
 * logged through {@link FlipboardWidgetManager#trackWidgetTap}.
 */
public abstract class FlipboardWidget extends AppWidgetProvider {
    public static final String EXTRA_TYPE = "widget_type";
    public static final String EXTRA_METHOD = "widget_method";
    static final String EXTRA_ITEM_ID = "widget_item_id";
    static final String ACTION_TAP = "flipboard.widget.action.TAP";

    /** The widget's type in the tap's usage event, e.g. "small". */
    abstract String getType();

    abstract int getLayout();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
        manager.refreshWidgetCount();
        for (int appWidgetId : appWidgetIds) {
            show(context, appWidgetManager, manager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        FlipboardWidgetManager.getInstance().refreshWidgetCount();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TAP.equals(intent.getAction())) {
            open(context, intent);
        } else {
            super.onReceive(context, intent);
        }
    }

    private void show(final Context context, final AppWidgetManager appWidgetManager, FlipboardWidgetManager manager, final int appWidgetId) {
        FlipboardWidgetManager.WidgetItem widgetItem = null;
        synchronized (manager) {
            if (manager.hasWidgetItems()) {
                // itemCounts keeps, per widget, how many updates it has shown: each shows the next item
                int count = manager.itemCounts.get(appWidgetId);
                widgetItem = manager.widgetItems.get(count % manager.widgetItems.size());
                manager.itemCounts.put(appWidgetId, count + 1);
            }
        }
        if (widgetItem == null) {
            RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
            views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_no_items));
            views.setViewVisibility(R.id.widget_image, View.GONE);
            views.setOnClickPendingIntent(R.id.widget_root, tapIntent(context, appWidgetId, null));
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }
        widgetItem.loadImages()
                .map(loaded -> views(context, appWidgetId, loaded))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(views -> appWidgetManager.updateAppWidget(appWidgetId, views));
    }

    /** Runs after loadImages(), so the image comes from the loader's memory cache when it loaded. */
    private RemoteViews views(Context context, int appWidgetId, FlipboardWidgetManager.WidgetItem widgetItem) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        views.setTextViewText(R.id.widget_title, widgetItem.item.getTitle());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap image = ImageLoader.with(context).load(widgetItem.imageUrl)
                .asBitmapObservable(metrics.widthPixels, metrics.heightPixels)
                .onErrorReturn(e -> null).toBlocking().single();
        // without it (it failed or timed out) the image's background shows; offline, the widgets
        // are drawn again when the network comes back
        views.setViewVisibility(R.id.widget_image, View.VISIBLE);
        views.setImageViewBitmap(R.id.widget_image, image);
        if (image == null && FlipboardManager.isOffline()) {
            FlipboardWidgetManager.getInstance().waitingForNetwork = true;
        }
        views.setOnClickPendingIntent(R.id.widget_root, tapIntent(context, appWidgetId, widgetItem.item.getId()));
        return views;
    }

    private PendingIntent tapIntent(Context context, int appWidgetId, String itemId) {
        Intent intent = new Intent(context, getClass())
                .setAction(ACTION_TAP)
                .putExtra(EXTRA_TYPE, getType())
                .putExtra(EXTRA_METHOD, itemId != null ? "item" : "message")
                .putExtra(EXTRA_ITEM_ID, itemId);
        return PendingIntent.getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Logs the tap, then opens the app with what is left of the intent (the item's id). */
    private void open(Context context, Intent intent) {
        Section section = FlipboardWidgetManager.getInstance().getSection();
        String itemId = intent.getStringExtra(EXTRA_ITEM_ID);
        FeedItem item = section.findItem(itemId);
        FlipboardWidgetManager.trackWidgetTap(intent, section.tocSection.getRemoteid(), itemId, item);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
