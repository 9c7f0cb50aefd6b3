/*
 * Tests the home-screen widget through FlipboardWidgetManager, against a FlapServer serving one
 * cover section for user 7 and Robolectric's shadows of AppWidgetManager, AlarmManager and
 * ConnectivityManager. start replaces the server, writes the settings, drops the widget manager
 * singleton and clears the usage records, then creates a FlipboardManager. placeWidget adds a
 * widget and waits until it shows a story and the current section stops updating; settle and alarm
 * drive the alarm receiver. Item pictures are PNG files in a temporary folder whose paths serve as
 * image URLs, so deleting a file makes its load fail. tearDown restores the FeedConfig values and
 * RxJava hooks the tests change.
 */
package flipboard.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.server.FlapServer
import flipboard.service.FeedConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import rx.observers.TestSubscriber
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import rx.schedulers.TestScheduler
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** The home-screen widget: its alarm, the items it picks and shows, and a tap on it. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * The folder and the PNGs in it are deleted after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()
    private val cover = "auth/flipboard/coverstories"
    private val alarmAction = "widget_alarm_update"
    /**
     * Nullable because a test may stop the server and drop it; start stops any previous one first.
     */
    private var server: FlapServer? = null
    /**
     * These getters fetch the shadow or the preferences afresh on each use.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val prefs get() = FlipboardWidgetManager.getPrefs(context)

    @After
    fun tearDown() {
        server?.stop()
        FeedConfig.getInstance().UseNewUpdateFeed = false
        FeedConfig.getInstance().maxNumberWidgetItems = 10
        // Undoes the computation scheduler hook set in
        // loadImagesYieldsTheItemWhenItsImagesLoadFailOrTimeOut.
        RxJavaHooks.reset()
    }

    /** A PNG of the given width, as the path the items name it by. */
    private fun image(name: String, width: Int = 400): String {
        val file = File(folder.root, "$name.png")
        // An existing file is reused, so story and image give the same path for a name and a
        // deleted file is not silently recreated before start.
        if (!file.exists()) {
            ImageIO.write(BufferedImage(width, 100, BufferedImage.TYPE_INT_RGB), "png", file)
        }
        return file.path
    }

    /**
     * The original_width written equals the PNG's width, so story("narrow", width = 200) is narrow
     * in both; more must begin with a comma, and type replaces post.
     */
    private fun story(id: String, width: Int = 400, more: String = "", type: String = "post"): String {
        val url = image(id, width)
        return """{"id": "$id", "type": "$type", "title": "Story $id", "imageUrl": "$url",
                   "image": {"image": "$url", "original_width": $width} $more}"""
    }

    /** The server with the user's cover stories, and the app (user 7) on it; no widget yet. */
    private fun start(items: List<String> = listOf(story("s1"), story("s2")), newPath: Boolean = false): FlipboardManager {
        server?.stop()
        val flap = FlapServer("""{"users": [{"userid": 7}], "sections": [{"remoteid": "$cover",
            "title": "Cover Stories", "feedType": "cover", "items": [${items.joinToString(",")}]}]}""")
        server = flap
        context.getSharedPreferences("flipboard_settings", 0).edit()
                .putString("server_baseurl", "http://127.0.0.1:${flap.start(0)}").putString("uid", "7").commit()
        FeedConfig.getInstance().UseNewUpdateFeed = newPath
        // Dropping the singleton makes the next getInstance build a widget manager for the manager
        // created below.
        FlipboardWidgetManager.instance = null
        UsageEvent.submitted.clear()
        UsageTracker.tracked.clear()
        return FlipboardManager.create(context)
    }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        // Unlike the looper loop in SectionFeedsTest, this one fails the test when the deadline
        // passes.
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more pass runs tasks posted by the step that met the condition.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun titleOf(id: Int) = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_title).text.toString()

    /** Places a widget (the manager starts, finds the section empty and fetches it) and waits for its first item and the fetch's end. */
    private fun placeWidget(provider: Class<out FlipboardWidget> = FlipboardWidgetSmall::class.java): Int {
        val id = widgets.createWidget(provider, R.layout.widget_small)
        // Both parts are needed: a story title can show while the fetch that brought it is still
        // ending.
        await("the widget's first item") { titleOf(id).startsWith("Story") && !FlipboardManager.instance.user.currentSection.updating.get() }
        return id
    }

    /**
     * Starts the app's manager with an interval set, and waits for the end of its first update
     * (the manager fetches its empty section; the end shows the items and sets the alarm).
     */
    private fun settle() {
        // The alarm rewrites 3600 as 3600000, as
        // theAlarmRefreshesTheCurrentSectionOnBothPathsThenComesAgain asserts.
        prefs.edit().putInt("widget_updates", 3600).commit()
        FlipboardWidgetManager.getInstance()
        await("the manager's first update") { alarms.peekNextScheduledAlarm() != null }
        // getNextScheduledAlarm removes the alarm, unlike peek, so each test starts with none
        // scheduled.
        alarms.getNextScheduledAlarm()
    }

    private fun alarm(action: String?) {
        // An explicit intent reaches the receiver whatever the action, including null, and idle
        // delivers it before returning.
        context.sendBroadcast(Intent(context, FlipboardWidgetManager.AlarmReceiver::class.java).setAction(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts the traces the widget's own fetch records, so other fetches of the section are not
     * counted.
     */
    private fun widgetFetches() = UsageTracker.tracked.count { it.name == "Widget updateFeed" }

    @Test
    fun theAlarmRefreshesTheCurrentSectionOnBothPathsThenComesAgain() {
        for (newPath in listOf(false, true)) {
            val manager = start(newPath = newPath)
            placeWidget()
            val section = manager.user.currentSection
            prefs.edit().putInt("widget_updates", 3600).commit()
            val ended = TestSubscriber<Section.FetchEvent>()
            // FETCH_ENDED events are counted to show the alarm's fetch ended exactly once.
            section.changes.ofTypes(Section.FetchMessage.FETCH_ENDED).subscribe(ended)

            alarm(alarmAction)
            await("the alarm's fetch") { widgetFetches() == 1 }
            assertEquals(1, ended.valueCount)
            // The interval of 3600 stored before the alarm is now kept as 3600000, and the alarm
            // uses that as its interval in milliseconds.
            assertEquals(3600000, prefs.getInt("widget_updates", 0))
            val next = alarms.peekNextScheduledAlarm()!!
            assertEquals(3600000L, next.interval)
            // The next alarm is due one full interval after now, since the refresh just ran.
            assertEquals(SystemClock.elapsedRealtime() + 3600000L, next.triggerAtTime)

            // the next alarm comes before a full interval has passed: it only sets the alarm again
            val refreshed = manager.user.lastRefreshTime
            alarms.getNextScheduledAlarm()
            alarm(alarmAction)
            assertEquals(refreshed, manager.user.lastRefreshTime)
            assertNotNull(alarms.peekNextScheduledAlarm())
        }
    }

    @Test
    fun anIntervalUnderAnHourStaysThatIntervalAtEachAlarm() {
        start()
        placeWidget()
        prefs.edit().putInt("widget_updates", 1800).commit()
        repeat(2) {
            alarm(alarmAction)
            // 1800 becomes 1800000 at the first alarm and stays so at the second, rather than
            // being multiplied again.
            assertEquals(1800000L, alarms.getNextScheduledAlarm()!!.interval)
        }
    }

    @Test
    fun withoutWidgetsIntervalOrActionTheAlarmDoesNothing() {
        start()
        settle()
        // settle placed no widget, so the alarm schedules nothing.
        alarm(alarmAction)
        assertNull(alarms.peekNextScheduledAlarm())

        placeWidget()
        prefs.edit().remove("widget_updates").commit()
        // A widget but no interval: again nothing is scheduled.
        alarm(alarmAction)
        assertNull(alarms.peekNextScheduledAlarm())

        prefs.edit().putInt("widget_updates", 3600000).commit()
        // Interval and widget but no action: nothing scheduled, no last alarm time stored and no
        // fetch.
        alarm(null)
        assertNull(alarms.peekNextScheduledAlarm())
        assertFalse(prefs.contains("pref_key_last_widget_alarm_update"))
        assertEquals(0, widgetFetches())
    }

    @Test
    fun theAlarmRefreshesOnlyWhileTheNetworkMayBeUsed() {
        val user = start().user
        placeWidget()
        prefs.edit().putInt("widget_updates", 3600).commit()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        val settings = FlipboardManager.getPreferences()
        // Each pair blocks the network one way, by having no network, disabling refresh in the app
        // settings or restricting background data, and then lifts the block.
        for ((block, unblock) in listOf<Pair<() -> Unit, () -> Unit>>(
                { shadowOf(connectivity).setActiveNetworkInfo(null) } to { shadowOf(connectivity).setActiveNetworkInfo(network) },
                { settings.edit().putBoolean("refresh_disabled", true).apply() } to { settings.edit().remove("refresh_disabled").apply() },
                { shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) }
                        to { shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) })) {
            block()
            alarm(alarmAction)
            // Even while blocked the alarm is scheduled again, but lastRefreshTime staying 0 shows
            // no refresh began.
            assertNotNull(alarms.getNextScheduledAlarm())
            assertEquals(0L, user.lastRefreshTime) // no refresh began
            unblock()
        }
        // With all three blocks lifted the same alarm refreshes.
        alarm(alarmAction)
        await("the refresh") { widgetFetches() == 1 }
    }

    @Test
    fun afterARebootTheAlarmWaitsOnlyTheRestOfTheInterval() {
        start()
        placeWidget()
        prefs.edit().putInt("widget_updates", 3600000)
                .putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis() - 1000000).commit()
        alarm(Intent.ACTION_BOOT_COMPLETED)
        val rest = alarms.getNextScheduledAlarm()!!
        assertEquals(SystemClock.elapsedRealtime() + 2600000.0, rest.triggerAtTime.toDouble(), 1000.0)
        assertEquals(3600000L, rest.interval)
        // Waiting out the rest of the interval means no fetch at boot.
        assertEquals(0, widgetFetches())

        // a full interval has passed since the last alarm: the refresh comes at once
        prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis() - 4000000).commit()
        // 4000000 ms ago exceeds the interval, so the next alarm is a full interval away and the
        // refresh runs at once.
        alarm(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(SystemClock.elapsedRealtime() + 3600000L, alarms.getNextScheduledAlarm()!!.triggerAtTime)
        await("the refresh") { widgetFetches() == 1 }
    }

    @Test
    fun aFetchTheAlarmDidNotStartIsNotTracedAsTheWidgets() {
        val manager = start()
        placeWidget()
        prefs.edit().putInt("widget_updates", 3600).commit()
        val section = manager.user.currentSection
        // While the section reports it is updating, the alarm starts no fetch of its own.
        section.setUpdating(true) // the section is busy with another fetch when the alarm comes
        alarm(alarmAction)
        section.setUpdating(false)
        val ended = TestSubscriber<Section.FetchEvent>()
        section.changes.ofTypes(Section.FetchMessage.FETCH_ENDED).subscribe(ended)
        // This fetch is not the alarm's, so it must not be traced as the widget's.
        assertTrue(section.fetchNew(true))
        await("the other fetch") { ended.valueCount == 1 }
        assertEquals(0, widgetFetches())
    }

    @Test
    fun theWidgetCountIsKeptAndEachPlacedWidgetIsUpdated() {
        start(listOf(story("s1"), story("s2"), story("s3")))
        val small = placeWidget()
        val medium = widgets.createWidgets(FlipboardWidgetMedium::class.java, R.layout.widget_medium, 2).toList()
        // One small and two medium widgets give a stored count of 3.
        assertEquals(3, prefs.getInt(FlipboardWidgetManager.PREF_WIDGET_COUNT, 0))
        val ids = listOf(small) + medium
        await("the medium widgets' items") { ids.all { titleOf(it).startsWith("Story") } }
        val shown = ids.map { titleOf(it) }

        // each update shows a next item (Robolectric hands an update to both providers, so it
        // moves on by two of the three)
        assertEquals(3, FlipboardWidgetManager.getInstance().updateWidgets())
        await("the next items") { ids.map { titleOf(it) }.zip(shown).all { (now, before) -> now != before } }

        // the host removes the widgets, then tells the providers
        ReflectionHelpers.getField<MutableMap<Int, Any>>(widgets, "widgetInfos").clear()
        for (id in medium) {
            context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .setComponent(ComponentName(context, FlipboardWidgetMedium::class.java))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.contains(FlipboardWidgetManager.PREF_WIDGET_COUNT))
    }

    @Test
    fun theWidgetPicksEligibleSafeUnmutedWideItemsInFeedOrderAndShowsThem() {
        // Listed: group g with s1 by ann and s2, an nsfw item, an item with no image, one with no
        // title, a 200-wide one, one by bob, an album whose only child is text, then s3 and s4.
        val manager = start(listOf(
                """{"id": "g", "type": "group", "title": "Group", "items": [${story("s1", more = """, "authorUsername": "ann"""")}, ${story("s2")}]}""",
                story("nsfw", more = """, "nsfw": 1"""),
                """{"id": "plain", "type": "post", "title": "No image"}""",
                story("untitled").replace(""""title": "Story untitled",""", ""),
                story("narrow", width = 200),
                story("muted", more = """, "authorUsername": "bob""""),
                story("album", type = "album", more = """, "items": [{"id": "a1", "type": "post", "title": "Text only"}]"""),
                story("s3"), story("s4")))
        manager.user.getUserState().state.data.mutedAuthors = listOf("bob")
        // With a limit of 4 the eligible items are s1 and s2 from the group, the album, then s3,
        // so s4 is left out.
        FeedConfig.getInstance().maxNumberWidgetItems = 4
        val id = placeWidget()

        val widgetManager = FlipboardWidgetManager.getInstance()
        val picked = widgetManager.widgetItems.map { it.item.id }
        // Compared as a set: only which items were picked is checked here.
        assertEquals(setOf("s1", "s2", "album", "s3"), picked.toSet())
        assertTrue(titleOf(id).removePrefix("Story ") in picked)
        val image = widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_image).drawable
        assertTrue(image is BitmapDrawable)

        // a failed update keeps the items (even one whose author is muted now)
        manager.user.getUserState().state.data.mutedAuthors = listOf("bob", "ann")
        server!!.stop()
        server = null
        val section = manager.user.currentSection
        val changes = mutableListOf<Section.SectionChange>()
        section.addListener { _, change, _ -> changes += change }
        assertTrue(section.fetchNew(true))
        await("the failed update") { Section.SectionChange.END_UPDATE in changes }
        assertEquals(Section.SectionChange.EXCEPTION, changes.first { it.isEndMessage })
        // After the failed fetch the widget keeps the same items in the same order, s1 by ann
        // included.
        assertEquals(picked, widgetManager.widgetItems.map { it.item.id })

        // a new user: the manager moves to its current section, which has no items yet
        FlipboardManager.resetUserState()
        // After the user reset the widget manager follows the new user's current section, which
        // has no items yet.
        assertSame(manager.user.currentSection, widgetManager.section)
        assertNotEquals(section, widgetManager.section)
        assertFalse(widgetManager.hasWidgetItems())
    }

    private fun imageOf(id: Int) = widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_image)

    /**
     * True only when the image view holds a bitmap drawable with a bitmap.
     */
    private fun hasPicture(id: Int) = (imageOf(id).drawable as? BitmapDrawable)?.bitmap != null

    @Test
    fun aWidgetPlacedBeforeTheFetchShowsEachItemsPictureAndNoneForOneThatFails() {
        val items = listOf(story("s1"), story("gone"))
        // The story's path names a file that no longer exists, so the gone item's picture fails to
        // load.
        File(image("gone")).delete()
        start(items)
        val early = placeWidget() // it showed "no stories" until the fetch ended
        assertEquals(View.VISIBLE, imageOf(early).visibility)
        val id = placeWidget() // placed after the fetch: one update at a time
        repeat(3) {
            // Two items alternate, so three updates show both, and each must have a picture only
            // if it is not gone.
            assertEquals(titleOf(id) != "Story gone", hasPicture(id))
            val before = titleOf(id)
            // Calling the provider's onUpdate directly asks for one update of this widget, which
            // moves it to its next item.
            FlipboardWidgetSmall().onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(id))
            await("the next item") { titleOf(id) != before }
        }
    }

    @Test
    fun drawnOfflineWithoutItsPictureTheWidgetIsDrawnAgainWhenTheNetworkComesBack() {
        val items = listOf(story("s1"))
        // The bytes are kept so the picture can be written back once the network returns.
        val picture = File(image("s1")).readBytes()
        File(image("s1")).delete() // unreachable while offline
        start(items)
        val id = placeWidget()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        FlipboardWidgetManager.getInstance().updateWidgets()
        // waitingForNetwork is set once the widget has been drawn without network.
        await("the widget drawn offline") { FlipboardWidgetManager.getInstance().waitingForNetwork }
        assertFalse(hasPicture(id))

        File(folder.root, "s1.png").writeBytes(picture)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The broadcast tells the app the network is back; the widget must then be drawn again
        // with the restored picture.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        await("the widget drawn again") { hasPicture(id) }
    }

    @Test
    fun loadImagesYieldsTheItemWhenItsImagesLoadFailOrTimeOut() {
        start()
        // The item has both an image and an author image, so two images load.
        val loaded = FeedItem().apply { id = "i"; imageUrl = image("i"); authorDisplayName = "Ann"; authorImage = flipboard.model.Image().apply { image = image("ann") } }
        val item = FlipboardWidgetManager.WidgetItem(loaded)
        assertSame(item, item.loadImages().toBlocking().single())
        assertEquals(2, item.imageCount)

        val missing = FlipboardWidgetManager.WidgetItem(FeedItem().apply { id = "m"; imageUrl = File(folder.root, "none.png").path })
        // A picture that fails to load still yields the item rather than an error.
        assertSame(missing, missing.loadImages().toBlocking().single())

        // A backlog of 1 and no accept: the connection is never answered, so the load can end only
        // by the time limit.
        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { silent ->
            val time = TestScheduler()
            // Time on the computation scheduler is moved by hand, which the asserts show governs
            // the limit: no value after 59 s, the item at 60 s.
            RxJavaHooks.setOnComputationScheduler { time }
            val slow = FlipboardWidgetManager.WidgetItem(FeedItem().apply { id = "t"; imageUrl = "http://127.0.0.1:${silent.localPort}/t.png" })
            val result = TestSubscriber<FlipboardWidgetManager.WidgetItem>()
            slow.loadImages().subscribeOn(Schedulers.io()).subscribe(result)
            // Gives the io thread time to subscribe and start the load before the clock moves.
            Thread.sleep(200)
            time.advanceTimeBy(59, TimeUnit.SECONDS)
            result.assertNoValues()
            time.advanceTimeBy(1, TimeUnit.SECONDS)
            result.awaitTerminalEvent(5, TimeUnit.SECONDS)
            result.assertValue(slow)
        }
    }

    @Test
    fun aTapOnAnItemIsLoggedAndOpensTheApp() {
        start(listOf(story("s1", more = """, "partnerID": "p1", "sourceURL": "https://example.com/s1"""")))
        // LaunchActivity is registered with a launcher intent filter so the tap has an activity to
        // open.
        val launcher = ComponentName(context, "flipboard.activities.LaunchActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // settle before placing, so the widget is not also updated by the first update.
        settle() // placed after the first update, the widget gets only its own provider's update
        val id = placeWidget()

        widgets.getViewFor(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tap = UsageEvent.submitted.single { it.action == UsageEvent.EventAction.tap }
        assertEquals(UsageEvent.EventCategory.widget, tap.category)
        // The tap records the widget type, the method, the section, the item, its partner and its
        // source URL.
        assertEquals(mapOf(UsageEvent.CommonEventData.type to "small", UsageEvent.CommonEventData.method to "item",
                UsageEvent.CommonEventData.section_id to cover, UsageEvent.CommonEventData.item_id to "s1",
                UsageEvent.CommonEventData.item_partner_id to "p1", UsageEvent.CommonEventData.url to "https://example.com/s1"), tap.data)
        assertEquals("widget", FlipboardManager.source)

        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(launcher, opened.component)
        // The intent that opened the app carries neither the widget type nor the method extra.
        assertFalse(opened.hasExtra(FlipboardWidget.EXTRA_TYPE) || opened.hasExtra(FlipboardWidget.EXTRA_METHOD))
    }
}
