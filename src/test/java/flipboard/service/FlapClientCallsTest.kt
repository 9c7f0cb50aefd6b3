/*
 * Exercises FlapClient's other public calls through FlipboardManager under Robolectric, against a
 * local FlapServer. The server is seeded with user 7 (services, a login token, twitter lists and
 * an experiment), one magazine section and commentary on item i1. Each test first calls manager(),
 * which points the settings at the server, creates the manager and sets the user id. Calls answer
 * asynchronously through callbacks, and Reply turns each answer into a blocking await. Checks
 * cover the callback values and the server's stored JSON read through getUser and getSection, then
 * URL building, parameter encoding and the error paths: success false, a non-200 status and a
 * login answer without a body.
 */
package flipboard.service

import android.os.Build
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import flipboard.experiment.ExperimentManager
import flipboard.io.ConnectivityMonitor
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.SectionListResult
import flipboard.model.TocSection
import flipboard.model.UserInfo
import flipboard.server.FlapServer
import okhttp3.HttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** FlapClient's other public calls, through FlipboardManager.instance, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class FlapClientCallsTest {
    /**
     * The magazine's section id; calls that take a magazine target use "m1", as seeded.
     */
    private val magazine = "flipboard/magazine%2Fm1"
    private val server = FlapServer("""{
        "users": [{"userid": 7, "experiments": {"12": 2},
                   "myServices": [{"service": "flipboard"}, {"service": "twitter"}],
                   "tokens": {"flipboard": "token-7"},
                   "lists": {"twitter": [{"remoteid": "twitter/list/1", "title": "Friends", "type": "feed"},
                                         {"remoteid": "twitter/list/2", "title": "Work", "type": "feed"},
                                         {"remoteid": "twitter/list/3", "title": "News", "type": "feed"}]}}],
        "sections": [{"remoteid": "$magazine", "title": "Mag", "feedType": "magazine", "magazineTarget": "m1",
                      "contributors": [{"userid": "9"}],
                      "items": [{"id": "i1", "type": "status", "title": "One"},
                                {"id": "i2", "type": "status", "title": "Two", "imageUrl": "http://127.0.0.1/i2.jpg"}]}],
        "commentary": {"i1": [{"type": "comment", "text": "Nice", "userid": "9"}, {"type": "like", "userid": "8"}]}}""")
    /** The app's own config of the service. */
    private val twitter get() = FlipboardManager.findConfigService("twitter")
    /**
     * Saved when the test is built, because the URL test changes the default locale; tearDown puts
     * it back.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun tearDown() {
        server.stop()
        Locale.setDefault(defaultLocale)
    }

    /** The manager as the app makes it, pointed at the stand-in, signed in as user 7. */
    private fun manager(path: String = "", userId: String = "7"): FlipboardManager {
        val context = RuntimeEnvironment.getApplication()
        // The optional path is added to the base URL, so a test can aim every call at a route the
        // server lacks. The uid is not stored here; it is set on the new manager's user instead.
        context.getSharedPreferences("flipboard_settings", 0).edit()
                .putString("server_baseurl", "http://127.0.0.1:${server.start(0)}$path").commit()
        FlipboardManager.create(context).user.setUserId(userId)
        return FlipboardManager.instance
    }

    /** Waits for the one answer a call gives: its value, or its error message. */
    private open class Reply<T> : FlapClient.ResponseCallback<T> {
        /**
         * Released by the first answer of either kind; await and isAnswered only wait on it.
         */
        private val latch = CountDownLatch(1)
        var value: T? = null
        var error: String? = null

        override fun onSuccess(response: T) {
            value = response
            latch.countDown()
        }

        override fun onError(message: String) {
            error = message
            latch.countDown()
        }

        fun await(): Reply<T> {
            // Fails with "no answer" if neither callback arrives within 10 seconds.
            assertTrue("no answer", latch.await(10, TimeUnit.SECONDS))
            return this
        }

        /**
         * True only if an answer arrives within 500 ms; a false result shows that a call gave no
         * answer in that time.
         */
        fun isAnswered(): Boolean = latch.await(500, TimeUnit.MILLISECONDS)
    }

    /**
     * These subclasses add FlapClient's narrower callback interfaces so that calls typed to them
     * accept a Reply.
     */
    private class ListsReply : Reply<SectionListResult>(), FlapClient.SectionListCallback
    private class CommentaryReply : Reply<CommentaryResult>(), FlapClient.CommentaryCallback
    private class ActionReply : Reply<Map<String, Any>>(), FlapClient.ActionCallback {
        /**
         * This error form also carries a service name; it is folded into "service: message" and
         * passed to the plain onError.
         */
        override fun onError(service: String, message: String) = onError("$service: $message")
    }

    /**
     * AuthCallback is a class whose onError also takes a result code; the code is dropped and the
     * message kept.
     */
    private class ProfileReply : FlapClient.AuthCallback() {
        val reply = Reply<UserInfo>()
        override fun onSuccess(response: UserInfo) = reply.onSuccess(response)
        override fun onError(resultCode: Int, message: String) = reply.onError(message)
    }

    private fun item(id: String, imageUrl: String? = null) = FeedItem().apply { this.id = id; this.imageUrl = imageUrl }

    /**
     * Polls in real time without idling the looper, since the awaited changes come from request
     * threads.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Test
    fun reserveUrlGivesANewUrl() {
        val manager = manager()
        // User 7's first reserved URL is the server base followed by /m/7-1, and the server keeps
        // it in the user's reservedUrls.
        val url = Reply<Map<String, Any>>().also { manager.reserveUrl(manager.user, it) }.await().value!!["url"]
        assertEquals("${server.baseUrl}/m/7-1", url)
        assertEquals(url, server.getUser(7).getAsJsonArray("reservedUrls")[0].asString)
    }

    @Test
    fun listsComeBackAsASectionListResult() {
        val manager = manager()
        // Starting at page key twitter/list/2 gives that list and the one after it.
        val page = ListsReply().also { manager.fetchLists(manager.user, twitter, "twitter/list/2", it) }.await().value!!
        assertEquals(listOf("twitter/list/2", "twitter/list/3"), page.items.map { it.remoteid })
        val shareLists = ListsReply().also { manager.fetchShareLists(manager.user, twitter, it) }.await().value!!
        assertEquals(listOf("Friends", "Work", "News"), shareLists.items.map { it.title })
        // Share lists come back all at once, with no pageKey for a further page.
        assertNull(shareLists.pageKey)
    }

    @Test
    fun loginWithAKnownTokenGivesTheAccountAndAppliesItsExperiments() {
        // The manager starts as user 0; logging in with token-7 returns user 7, and that account's
        // seeded experiments {"12": 2} are applied and read back as "12:2".
        val manager = manager(userId = "0")
        val userInfo = Reply<UserInfo>().also { manager.loginWithToken("flipboard", "token-7", it) }.await().value!!
        assertEquals(7L, userInfo.userid)
        assertEquals("12:2", ExperimentManager.getAbTests())
        // A token the server does not know fails with the error "401".
        assertEquals("401", Reply<UserInfo>().also { manager.loginWithToken("flipboard", "token-8", it) }.await().error)
    }

    @Test
    fun removeServiceDropsItAndReleasesTheConnection() {
        val manager = manager()
        val pool = ConnectivityMonitor.getClient().connectionPool()
        // Connections in use before the call. Once the server has dropped twitter, this count must
        // fall back to at most that number.
        val busyBefore = pool.connectionCount() - pool.idleConnectionCount()
        manager.removeService(manager.user, "twitter")
        waitFor { server.getUser(7).getAsJsonArray("myServices").map { it.asJsonObject["service"].asString } == listOf("flipboard") }
        waitFor { pool.connectionCount() - pool.idleConnectionCount() <= busyBefore }
    }

    @Test
    fun removeContributorUpdatesTheServerTheSectionAndItsListeners() {
        manager()
        val section = Section(TocSection(magazine))
        val contributor = Commentary().apply { userid = "9" }
        section.contributors = mutableListOf(contributor)
        // The listener runs on the request's thread while the test thread reads the list, hence a
        // thread-safe list.
        val changes = java.util.concurrent.CopyOnWriteArrayList<Section.SectionChange>()
        section.addListener { _, change, _ -> changes += change }
        Reply<Map<String, Any>>().also { section.removeContributor("m1", contributor, it) }.await()
        assertTrue(section.contributors!!.isEmpty())
        // The listeners hear of it just after the callback, on the request's thread.
        waitFor { changes == listOf(Section.SectionChange.CONTRIBUTORS_CHANGED) }
        assertEquals(0, server.getSection(magazine).getAsJsonArray("contributors").size())
    }

    @Test
    fun promoteItemToCoverSetsOrClearsTheCover() {
        val manager = manager()
        // The item's id and image URL become the magazine's coverItemId and imageURL; passing null
        // instead clears coverItemId.
        Reply<Map<String, Any>>().also { manager.promoteItemToCover(manager.user, "m1", item("i2", "http://127.0.0.1/i2.jpg"), it) }.await()
        assertEquals("i2", server.getSection(magazine)["coverItemId"].asString)
        assertEquals("http://127.0.0.1/i2.jpg", server.getSection(magazine)["imageURL"].asString)
        Reply<Map<String, Any>>().also { manager.promoteItemToCover(manager.user, "m1", null, it) }.await()
        assertFalse(server.getSection(magazine).has("coverItemId"))
    }

    @Test
    fun markReadMarksTheItemsAndSendsNothingForNone() {
        val manager = manager()
        // With no items, no answer arrives within 500 ms and the server records no "read" list.
        assertFalse(Reply<Map<String, Any>>().also { manager.markRead(manager.user, magazine, "flipboard", emptyList(), it) }.isAnswered())
        assertFalse(server.getUser(7).has("read"))
        Reply<Map<String, Any>>().also { manager.markRead(manager.user, magazine, "flipboard", listOf(item("i1"), item("i2")), it) }.await()
        assertEquals(listOf("i1", "i2"), server.getUser(7).getAsJsonArray("read").map { it.asString })
    }

    @Test
    fun fetchCommentaryGivesEachItemsCommentary() {
        val manager = manager()
        val result = CommentaryReply().also { manager.fetchCommentary(manager.user, listOf("i1", "i2"), it) }.await().value!!
        assertEquals(listOf("i1", "i2"), result.items.map { it.id })
        // The like carries no text, so it maps to null, and commentCount is 1 because it counts
        // only the comment.
        assertEquals(listOf("Nice", null), result.items[0].commentary.map { it.text })
        assertEquals(1, result.items[0].commentCount)
        assertTrue(result.items[1].commentary.isEmpty())
    }

    @Test
    fun shareWithCommentCommentsOnTheItemOrPostsToTheTargets() {
        val manager = manager()
        val section = Section(TocSection(magazine))
        // With an item id the text becomes a comment on i2 by user 7. Without one, the text and
        // URL are posted as the first item of each target magazine.
        ActionReply().also { manager.shareWithComment("i2", "Agreed", "flipboard", null, null, section, it) }.await()
        val commentary = CommentaryReply().also { manager.fetchCommentary(manager.user, listOf("i2"), it) }.await().value!!.items[0].commentary
        assertEquals(listOf("Agreed" to "7"), commentary.map { it.text to it.userid })

        ActionReply().also { manager.shareWithComment(null, "Look", "flipboard", listOf("m1"), "http://127.0.0.1/story", section, it) }.await()
        val post = server.getSection(magazine).getAsJsonArray("items")[0].asJsonObject
        assertEquals("Look", post["text"].asString)
        assertEquals("http://127.0.0.1/story", post["sourceURL"].asString)
    }

    @Test
    fun requestApiTokenGivesATokenTheServerKeeps() {
        val manager = manager()
        val token = Reply<Map<String, Any>>().also { manager.requestApiToken(manager.user, "client-1", it) }.await().value!!["token"]
        assertEquals(server.getUser(7).getAsJsonObject("apiTokens")["client-1"].asString, token)
    }

    @Test
    fun updateProfileChangesTheProfileAndGivesTheUserInfo() {
        val manager = manager()
        val callback = ProfileReply()
        // UpdateProfileRequest is built from the manager; its fields and callback are set before
        // start() sends it.
        manager.UpdateProfileRequest(manager.user).apply { realName = "Ada"; this.callback = callback }.start()
        assertEquals(7L, callback.reply.await().value!!.userid)
        assertEquals("Ada", server.getUser(7)["realName"].asString)
    }

    @Test
    fun urlsCarryTheCommonParametersAndTheLocaleForFlap() {
        val manager = manager()
        // The version is read from the manifest until clearClientVersion makes it be read again.
        assertEquals("1.0.1", manager.clientVersion) // as the manifest gives it
        val packageInfo = shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().packageName)
        packageInfo.versionName = "4.2.1 beta"
        @Suppress("DEPRECATION")
        packageInfo.versionCode = 1234
        manager.clearClientVersion()
        // "4.2.1 beta" and 1234 give "4.2.1.1234": the leading numbers of versionName, a dot, then
        // versionCode.
        assertEquals("4.2.1.1234", manager.clientVersion)
        assertEquals("${manager.deviceUuid}-${Build.MANUFACTURER}-${Build.MODEL}-${Build.VERSION.SDK_INT}", manager.deviceInfo)

        // zh_HK gives lang zh-Hant, while zh_CN below gives zh-Hans.
        Locale.setDefault(Locale("zh", "HK"))
        val auth = HttpUrl.parse(manager.buildAuthUrl("/v1/social/test", manager.user))!!
        // The auth URL ends its path with the user id. screensize is filtered out of the
        // comparison because it depends on the display.
        assertEquals("${server.baseUrl}/v1/social/test/7", auth.newBuilder().query(null).build().toString())
        assertEquals(mapOf("userid" to "7", "udid" to FlipboardManager.getUdid(), "tuuid" to FlipboardManager.getTuuid(),
                "ver" to "4.2.1.1234", "device" to manager.deviceInfo, "lang" to "zh-Hant", "locale" to "zh_HK",
                "locale_cg" to "zh_HK", "jobid" to "null"),
                auth.queryParameterNames().filter { it != "screensize" }.associateWith { auth.queryParameter(it) })

        Locale.setDefault(Locale("zh", "CN"))
        val plain = HttpUrl.parse(manager.buildUrl("http://127.0.0.1/page", manager.user))!!
        // Plain URLs carry the common parameters in this order, with userid last.
        assertEquals(listOf("udid", "tuuid", "ver", "device", "lang", "locale", "screensize", "userid"), plain.queryParameterNames().toList())
        assertEquals("zh-Hans", plain.queryParameter("lang"))
        manager.user.setUserId("0")
        // With user id 0, no userid parameter is added.
        assertNull(HttpUrl.parse(manager.buildUrl("http://127.0.0.1/page", manager.user))!!.queryParameter("userid"))
        assertEquals("en", FlapClient.localeForFlap("en", "en_US"))
        assertEquals("zh-Hans", FlapClient.localeForFlap("zh", "zh"))
    }

    @Test
    fun appendParamsTakesFlagsPairsListsAndDropsNulls() {
        val manager = manager()
        // Traced from the result: "type" followed by false is kept and "revision" followed by true
        // is dropped. A list or array gives one value per entry, a null value drops its name, and
        // a Boolean value is sent as its text.
        val url = HttpUrl.parse(manager.buildAuthUrl("/v1/social/test", manager.user,
                "type", "user", false, "revision", 5, true, "page", 2, "oid", listOf("a", "b c"),
                "tag", arrayOf("x"), "none", null, "showStaffPicks", false))!!
        val names = url.queryParameterNames()
        assertEquals(listOf("user"), url.queryParameterValues("type"))
        assertFalse("revision" in names || "none" in names)
        assertEquals(listOf("2"), url.queryParameterValues("page"))
        assertEquals(listOf("a", "b c"), url.queryParameterValues("oid"))
        assertEquals(listOf("x"), url.queryParameterValues("tag"))
        assertEquals(listOf("false"), url.queryParameterValues("showStaffPicks"))
    }

    @Test
    fun successFalseReachesOnErrorWithTheServersMessage() {
        val manager = manager()
        // When the server answers with success false, its message reaches onError unchanged.
        assertEquals("Not a contributor", Reply<Map<String, Any>>().also { manager.removeContributor("m1", "8", it) }.await().error)
        assertEquals("The cover must be an item of the magazine",
                Reply<Map<String, Any>>().also { manager.promoteItemToCover(manager.user, "m1", item("i9"), it) }.await().error)
        assertEquals("No such item", ActionReply().also { manager.shareWithComment("i9", "Hm", "flipboard", null, null, null, it) }.await().error)
        assertEquals("No such target: m9", ActionReply().also { manager.shareWithComment(null, "Hm", "flipboard", listOf("m9"), null, null, it) }.await().error)
        // Id 99 is not among the server's users.
        manager.user.setUserId("99")
        assertEquals("Unknown user", Reply<Map<String, Any>>().also { manager.reserveUrl(manager.user, it) }.await().error)
        assertEquals("Unknown user", Reply<Map<String, Any>>().also { manager.markRead(manager.user, magazine, null, listOf(item("i1")), it) }.await().error)
        assertEquals("Unknown user", Reply<Map<String, Any>>().also { manager.requestApiToken(manager.user, "client-1", it) }.await().error)
        val profile = ProfileReply()
        manager.UpdateProfileRequest(manager.user).apply { realName = "Bob"; callback = profile }.start()
        assertEquals("Unknown user", profile.reply.await().error)
    }

    @Test
    fun aNon200AnswerReachesOnError() {
        // Every request goes under /missing, so each call gets a 404.
        val manager = manager("/missing")
        val user = manager.user
        val profile = ProfileReply()
        // Started before the other calls so that all their answers can be awaited together.
        manager.UpdateProfileRequest(user).apply { callback = profile }.start()
        val replies = listOf(
                Reply<Map<String, Any>>().also { manager.reserveUrl(user, it) },
                ListsReply().also { manager.fetchLists(user, twitter, null, it) },
                ListsReply().also { manager.fetchShareLists(user, twitter, it) },
                Reply<Map<String, Any>>().also { manager.removeContributor("m1", "9", it) },
                Reply<Map<String, Any>>().also { manager.markRead(user, magazine, null, listOf(item("i1")), it) },
                CommentaryReply().also { manager.fetchCommentary(user, listOf("i1"), it) },
                ActionReply().also { manager.shareWithComment("i1", "Hm", "flipboard", null, null, null, it) },
                profile.reply)
        // The Flap calls report the status message, while login below reports only the code "404".
        assertEquals(List(replies.size) { "Unexpected response from flap: Not Found" }, replies.map { it.await().error })
        assertEquals("404", Reply<UserInfo>().also { manager.loginWithToken("flipboard", "token-7", it) }.await().error)
    }

    @Test
    fun aLoginAnswerWithoutABodyReachesOnError() {
        // A bare JDK server on loopback answers 200 with a JSON content type; length -1 sends no
        // body.
        val empty = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        empty.createContext("/") { exchange ->
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        empty.start()
        try {
            val manager = manager()
            // manager() needs the FlapServer running to set up, so the base URL is switched to the
            // empty server afterwards.
            manager.baseUrl = "http://127.0.0.1:${empty.address.port}"
            assertEquals("Unexpected null response from flap",
                    Reply<UserInfo>().also { manager.loginWithToken("flipboard", "token-7", it) }.await().error)
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            empty.stop(0)
        }
    }
}
