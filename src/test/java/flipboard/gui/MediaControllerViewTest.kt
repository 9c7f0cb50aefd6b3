/*
 * Robolectric tests of MediaControllerView, driven through FakePlayer, which implements its
 * PlayerControls. RxJava's computation scheduler is swapped for a TestScheduler, so progress
 * updates happen only when tick() advances it, while show and hide timing runs on the main looper
 * and moves only with idle(). The tests cover fading in and the hide timeout, the play button, the
 * seek bar and remaining-time label following the player, and seeking by dragging.
 */
package flipboard.gui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediaControllerViewTest {
    /**
     * Virtual clock for the computation scheduler; time passes only through tick().
     */
    private val ticks = TestScheduler()
    private val player = FakePlayer()
    private lateinit var view: MediaControllerView

    /**
     * Player whose state the tests set directly; seeks records every seekTo argument in call
     * order.
     */
    class FakePlayer : MediaControllerView.PlayerControls {
        var playing = false
        var position = 0
        var length = 0
        var buffer = 0
        val seeks = mutableListOf<Int>()
        override fun play() { playing = true }
        override fun pause() { playing = false }
        /**
         * A seek also moves position, as a real player would report it afterwards.
         */
        override fun seekTo(time: Int) { seeks += time; position = time }
        override fun getCurrentPosition() = position
        override fun getDuration() = length
        override fun isPlaying() = playing
        override fun getBufferPercentage() = buffer
    }

    @Before
    fun setUp() {
        // Installed before the view is built, so any computation-scheduler work the view starts
        // runs on ticks.
        RxJavaHooks.setOnComputationScheduler { ticks }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = MediaControllerView(activity, player)
        activity.setContentView(view)
    }

    @After
    fun tearDown() = RxJavaHooks.reset()

    /**
     * Moves the main looper's clock forward by ms, running delayed work that falls due, such as
     * fades and the hide timeout.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * After the TestScheduler moves on, the main looper is drained too, so view updates posted by
     * the ticked work are applied before the asserts.
     */
    private fun tick(ms: Long = 100) {
        ticks.advanceTimeBy(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shownImage() = shadowOf(view.playButton.drawable).createdFromResId

    private fun timeText() = view.findViewById<android.widget.TextView>(R.id.media_controller_time).text.toString()

    @Test
    fun showFadesInAndHidesAfterTheTimeoutWhichShowingAgainRestarts() {
        // The view starts out GONE.
        assertEquals(View.GONE, view.visibility)
        view.show()
        idle(view.animationTime)
        assertTrue(view.isShowing)
        // Timeline: shown after the fade, then a second show() 2000 ms in; 2000 ms after that it
        // is still showing, and 3000 ms plus the fade after the second show() it is INVISIBLE
        // rather than GONE.
        idle(2000)
        view.show()
        idle(2000)
        assertTrue("a second show() restarts the timeout", view.isShowing)
        idle(1000 + view.animationTime)
        assertEquals(View.INVISIBLE, view.visibility)
    }

    @Test
    fun playButtonTogglesPlaybackAndItsImage() {
        view.show()
        // Paused shows the play image; each click flips both playback and the image.
        assertEquals(R.drawable.ic_vast_play, shownImage())
        view.playButton.performClick()
        assertTrue(player.playing)
        assertEquals(R.drawable.ic_vast_pause, shownImage())
        view.playButton.performClick()
        assertFalse(player.playing)
        assertEquals(R.drawable.ic_vast_play, shownImage())
    }

    @Test
    fun whilePlayingTheBarAndRemainingTimeFollowThePlayer() {
        // 3 726 000 ms is 1 h 2 min 6 s, so at position 0 the label reads "-1:02:06" in H:MM:SS.
        player.length = 3725000 + 1000
        player.position = 0
        player.buffer = 10
        player.playing = true
        view.show()
        view.show()
        tick()
        assertEquals(0, view.seekBar.progress)
        // A buffer of 10 percent puts the secondary progress at a tenth of the bar's max.
        assertEquals(view.seekBar.max / 10, view.seekBar.secondaryProgress)
        assertEquals("-1:02:06", timeText())

        player.position = 1000
        tick()
        assertEquals("-1:02:05", timeText())

        // 130 000 ms long at 65 000 ms: half the bar, and the remaining 65 s is under an hour, so
        // the label drops the hour and reads "-01:05".
        player.length = 130000
        player.position = 65000
        player.buffer = 60
        tick()
        assertEquals(view.seekBar.max / 2, view.seekBar.progress)
        assertEquals("-01:05", timeText())

        // Not playing: the position moves to 70 000 ms but the label keeps the value of the last
        // playing tick.
        player.playing = false
        player.position = 70000
        tick()
        assertEquals("paused: the last values stay", "-01:05", timeText())

        // Playing again but off the window: the label still does not change after a tick.
        player.playing = true
        (view.parent as ViewGroup).removeView(view)
        tick()
        assertEquals("off the window no tick is left", "-01:05", timeText())
    }

    @Test
    fun draggingTheSeekBarSeeksToTheMatchingPosition() {
        // Three hours: duration times progress passes Int's range.
        player.length = 3 * 3600000
        // The listener is driven directly, as the seek bar would call it during a drag.
        val listener = shadowOf(view.seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(view.seekBar)
        listener.onProgressChanged(view.seekBar, view.seekBar.max / 4, true)
        // A progress change not made by the user must not seek; only the drag to a quarter counts,
        // so seeks holds one entry, 2 700 000 ms.
        listener.onProgressChanged(view.seekBar, 10, false)
        listener.onStopTrackingTouch(view.seekBar)
        assertEquals(listOf(player.length / 4), player.seeks)
    }
}
