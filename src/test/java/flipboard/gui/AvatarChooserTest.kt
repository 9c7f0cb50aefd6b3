/*
 * Tests AvatarChooser on a screen against an in-process FlapServer that holds an empty section and
 * two users whose myServices differ. start writes the server's url and the user id into
 * flipboard_settings, creates FlipboardManager and fetches the section until its end message, so
 * the user's services have arrived; show then puts a new chooser on an ImageView in a fresh
 * FlipboardActivity and counts its completion callbacks. Tests open the option dialog by clicking
 * the avatar, read its rows from the dialog's RecyclerView, and deliver gallery and camera results
 * through the activity's Robolectric shadow.
 */
package flipboard.gui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.TocSection
import flipboard.server.FlapServer
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The avatar chooser on a screen, for a user whose services the server stand-in sends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarChooserTest {
    private val news = "flipboard/topic%2Fnews"
    // User 7 has a Flipboard account with an image and a Twitter account; user 8 only Twitter.
    private val server = FlapServer("""{"sections": [{"remoteid": "$news", "items": []}], "users": [
        {"userid": 7, "myServices": [
            {"service": "flipboard", "name": "Ann", "profileImageUrl": "http://localhost:1/ann.jpg"},
            {"service": "twitter", "name": "@ann", "profileImageUrl": "http://localhost:1/ann-tw.jpg"}]},
        {"userid": 8, "myServices": [
            {"service": "twitter", "name": "@bob", "profileImageUrl": "http://localhost:1/bob-tw.jpg"}]}]}""")
    /**
     * Set by show(), which a test may call again to replace the screen, the image view and the
     * chooser.
     */
    private lateinit var activity: FlipboardActivity
    private lateinit var avatar: ImageView
    private lateinit var chooser: AvatarChooser
    /**
     * Incremented by the chooser's callback; each successful choice in these tests is expected to
     * raise it to exactly 1.
     */
    private var completions = 0
    /**
     * Makes each picked Uri distinct: the first pick is media/1, the second media/2, so each Uri
     * gets its own registered stream.
     */
    private var picks = 0

    @After
    fun tearDown() = server.stop()

    /**
     * Pumps the main looper and sleeps 20 ms per pass, for at most 10 s, then asserts so a
     * condition still false fails the test.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** The app as the given user, after a feed fetch brought the user's services, with the chooser on a screen. */
    private fun start(userId: String) {
        val context = RuntimeEnvironment.getApplication()
        // The uid chooses which server user the app runs as; the prefs are committed before
        // FlipboardManager.create below.
        context.getSharedPreferences("flipboard_settings", 0).edit()
                .putString("server_baseurl", "http://127.0.0.1:${server.start(0)}").putString("uid", userId).commit()
        FlipboardManager.create(context)
        val section = Section(TocSection(news))
        var ended = false
        // The fetch reports its end through the listener; the user's services come with the feed,
        // so waiting for the end makes them available to the chooser.
        section.addListener { _, change, _ -> if (change.isEndMessage) ended = true }
        section.fetchNew(true)
        await { ended }
        show()
    }

    /** The chooser on a new screen, as the launcher makes it. */
    private fun show() {
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        avatar = ImageView(activity)
        // The avatar view becomes the whole content, so the chooser's dialog is the only other
        // window.
        activity.setContentView(avatar)
        chooser = AvatarChooser(activity, avatar) { completions++ }
    }

    /**
     * The latest dialog shown in the process; the same object stays after a choice, so isShowing
     * tells whether the chooser dismissed it.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps the avatar and gives the texts of the options the dialog lists. */
    private fun openOptions(): List<String> {
        avatar.performClick()
        // Idling lets the dialog show and its list bind its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        return options().map { it.findViewById<TextView>(R.id.avatar_chooser_option_row_text).text.toString() }
    }

    private fun options(): List<View> {
        val list = findList(dialog.window!!.decorView)!!
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so every
        // option must be on screen or the !! throws.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Depth-first: the view itself if it is a RecyclerView, else the first one found among its
     * children's subtrees.
     */
    private fun findList(view: View): RecyclerView? = view as? RecyclerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).mapNotNull { findList(group.getChildAt(it)) }.firstOrNull() }

    private fun choose(text: String) {
        options().first { it.findViewById<TextView>(R.id.avatar_chooser_option_row_text).text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A solid red image compressed at quality 90; the tests use 600x400 and 300x500 sources to
     * show that both shapes end up 256 by 256.
     */
    private fun jpeg(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** Picks [image] in the gallery the "choose existing photo" option starts. */
    private fun pickFromGallery(image: ByteArray) {
        choose(activity.getString(R.string.choose_existing_photo))
        // The option must start a content-picking activity for a result, which the next lines
        // answer.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val picked = Uri.parse("content://media/external/images/media/${++picks}")
        // The chooser reads the picked bytes from this Uri through the content resolver.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(image))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
    }

    private fun assertShowsUploaded256Image() {
        // The url must be under the server's image path, so a changed url shows the upload
        // succeeded rather than another service's image being picked.
        assertTrue(chooser.avatarUrl!!.startsWith(server.baseUrl + "/v1/flipboard/images/"))
        // Both sides must be 256 whatever the source's aspect: 600x400 and 300x500 both give
        // 256x256.
        await { (avatar.drawable as? BitmapDrawable)?.bitmap?.width == 256 }
        assertEquals(256, (avatar.drawable as BitmapDrawable).bitmap.height)
        await { !dialog.isShowing }
        assertEquals(activity.getString(R.string.message_bar_success), activity.messageBar.message)
        assertEquals(1, completions)
    }

    @Test
    fun aPickedPhotoIsScaledUploadedAndShown() {
        start("7")
        openOptions()
        pickFromGallery(jpeg(600, 400))
        // Waits for the url to leave user 7's initial image before checking the upload.
        await { chooser.avatarUrl != "http://localhost:1/ann.jpg" }
        assertShowsUploaded256Image()
    }

    @Test
    fun aCameraPhotoIsTakenIntoTheAppsFileAndUploaded() {
        start("7")
        openOptions()
        choose(activity.getString(R.string.take_photo))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo's target Uri must belong to the app's file provider.
        assertEquals(activity.getString(R.string.share_file_provider_authorities), output.authority)
        // The camera writes its photo through the app's file provider.
        activity.contentResolver.openOutputStream(output)!!.use { it.write(jpeg(300, 500)) }
        // The result carries no data, so the chooser must read the photo from the output Uri it
        // sent, not from the result intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        await { chooser.avatarUrl != "http://localhost:1/ann.jpg" }
        assertShowsUploaded256Image()
    }

    @Test
    fun theImagesOfOtherSignedInServicesAreShownAtOnce() {
        start("7")
        // The flipboard service's image is the starting avatar.
        assertEquals("http://localhost:1/ann.jpg", chooser.avatarUrl)
        // The Flipboard account's own image is the current avatar, not an option.
        assertEquals(listOf("Take photo", "Choose existing photo", "@ann", "Remove photo"), openOptions())
        choose("@ann")
        // A service's image is used as it stands: the url changes at once, with no upload, the
        // dialog closes, and the callback runs once.
        assertEquals("http://localhost:1/ann-tw.jpg", chooser.avatarUrl)
        assertFalse(dialog.isShowing)
        assertEquals(1, completions)
    }

    @Test
    fun aReturningUserSeesTheServicesOfTheLastRunAtStart() {
        start("7")
        // The app started again, before any fetch.
        FlipboardManager.create(RuntimeEnvironment.getApplication())
        show()
        assertEquals("http://localhost:1/ann.jpg", chooser.avatarUrl)
        assertEquals(listOf("Take photo", "Choose existing photo", "@ann", "Remove photo"), openOptions())
    }

    @Test
    fun removingTheAvatarShowsTheAddPhotoIconAgain() {
        start("7")
        openOptions()
        choose(activity.getString(R.string.remove_photo))
        // After removal the url is null and the view shows the add-photo resource in place of an
        // image.
        assertNull(chooser.avatarUrl)
        assertEquals(R.drawable.ic_add_a_photo_circle, shadowOf(avatar.drawable).createdFromResId)
        assertFalse(dialog.isShowing)
        assertEquals(1, completions)
        // With no avatar there is nothing to remove.
        assertEquals(listOf("Take photo", "Choose existing photo", "@ann"), openOptions())
    }

    @Test
    fun aFailedUploadShowsTheErrorAndKeepsTheDialogOpen() {
        // The server refuses an avatar for a user without a Flipboard account.
        start("8")
        openOptions()
        pickFromGallery(jpeg(600, 400))
        await { activity.messageBar.message != null }
        assertEquals(activity.getString(R.string.compose_screen_avatar_update_failure_message), activity.messageBar.message)
        // On a failed upload the dialog stays open so the user can choose again.
        assertTrue(dialog.isShowing)
        assertNull(chooser.avatarUrl)
        // A picked file that is not an image is not uploaded.
        pickFromGallery("not an image".toByteArray())
        // Bytes that don't decode as an image give a message different from the upload failure,
        // and the dialog still stays open.
        await { activity.messageBar.message == activity.getString(R.string.upload_bad_image) }
        assertTrue(dialog.isShowing)
        assertNull(chooser.avatarUrl)
    }
}
