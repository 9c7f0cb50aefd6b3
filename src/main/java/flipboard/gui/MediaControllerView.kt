/*
 * A playback bar of play/pause button, seek bar and remaining-time label that drives a
 * PlayerControls implementation. show() fades it in, starts a 100 ms progress poll and schedules
 * hide() after defaultTimeout; hide() stops the poll and fades out. Dragging the seek bar stops
 * polling on touch, seeks the player as the thumb moves, then refreshes and restarts polling on
 * release. The companion helpers take the view as an argument and reach its private members, so
 * every path shares one progressSubscription.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R
import flipboard.util.DebugLog

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

class MediaControllerView constructor(context: Context, val mediaPlayerController: MediaControllerView.PlayerControls) : LinearLayout(context) {
    /**
     * Milliseconds before hideRunnable runs after a show().
     */
    val defaultTimeout: Long = 3000

    private val endTime: TextView by bindView(R.id.media_controller_time)

    /**
     * Fade duration in milliseconds for both show and hide.
     */
    val animationTime: Long = 300

    val seekBar: SeekBar by bindView(R.id.media_controller_seek_bar)

    val playButton: ImageButton by bindView(R.id.media_controller_play)

    /**
     * Holds the single active poll; null while stopped.
     */
    private var progressSubscription: Subscription? = null

    // Hides the controls once the default timeout has passed.
    private val hideRunnable = object : Runnable {
        override fun run() {
            hide()
        }
    }

    val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(bar: SeekBar) {
            // Polling stops during a drag so timer ticks don't move the thumb under the finger.
            stopTracking(this@MediaControllerView)
        }

        override fun onProgressChanged(bar: android.widget.SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                val duration = this@MediaControllerView.mediaPlayerController.getDuration()
                // Maps the thumb to a time in Long arithmetic, avoiding Int overflow; e.g.
                // duration 200000 ms, progress 250 of max 1000 gives 200000*250/1000 = 50000 ms.
                this@MediaControllerView.mediaPlayerController.seekTo((duration.toLong() * progress / seekBarOf(this@MediaControllerView).max).toInt())
            }
        }

        override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {
            updateProgress(this@MediaControllerView)
            this@MediaControllerView.updatePlayButton()
            resumeProgress(this@MediaControllerView)
        }
    }

    class PlayClickListener(private val view: MediaControllerView) : View.OnClickListener {

        override fun onClick(button: View) {
            MediaControllerView.togglePlayback(view)
            view.show()
        }

    }

    interface PlayerControls {
        fun play()

        fun seekTo(time: Int)

        fun pause()

        fun getCurrentPosition(): Int

        fun getDuration(): Int

        fun isPlaying(): Boolean

        fun getBufferPercentage(): Int
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        orientation = LinearLayout.HORIZONTAL
        // The view starts GONE, so isShowing is false until the first fade-in finishes.
        visibility = View.GONE
        playButton.setOnClickListener(PlayClickListener(this))
        seekBar.setOnSeekBarChangeListener(seekBarListener)
    }

    fun show() {
        updatePlayButton()
        startProgressUpdates()
        animate().alpha(1.0f).setInterpolator(DecelerateInterpolator()).setDuration(animationTime).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                // Visibility changes only when the animation ends, so isShowing stays false during
                // the fade-in and hide() does nothing then.
                visibility = View.VISIBLE
            }
        })
        // Removing before reposting restarts the countdown, so each show() pushes hiding back by a
        // full defaultTimeout.
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, defaultTimeout)
    }

    val isShowing: Boolean
        get() = visibility == View.VISIBLE

    fun hide() {
        // Only a shown view fades out; ending at INVISIBLE keeps its layout space.
        if (isShowing) {
            try {
                cancelProgressUpdates()
                animate().alpha(0.0f).setInterpolator(DecelerateInterpolator()).setDuration(animationTime).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        visibility = View.INVISIBLE
                    }
                })

            } catch (e: IllegalArgumentException) {
                DebugLog.create("video").log("already removed")
            }

        }
    }

    fun updatePlayButton() {
        val image = if (mediaPlayerController.isPlaying())
            R.drawable.ic_vast_pause
        else
            R.drawable.ic_vast_play
        playButton.setImageResource(image)
    }

    // Refreshes the progress every 100 ms on the main thread.
    private fun startProgressUpdates() {
        // Cancelling first keeps repeated calls from stacking several polls.
        cancelProgressUpdates()
        // The interval ticks off the main thread; onBackpressureDrop discards ticks that pile up
        // before the main thread can handle them.
        progressSubscription =
                Observable.interval(100, TimeUnit.MILLISECONDS).
                        onBackpressureDrop().
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe { updateProgress(this@MediaControllerView) }
    }

    private fun cancelProgressUpdates() {
        if (progressSubscription != null) {
            progressSubscription!!.unsubscribe()
            progressSubscription = null
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the poll once the view leaves the window, so ticks no longer update a detached
        // view.
        cancelProgressUpdates()
        super.onDetachedFromWindow()
    }

    companion object {

        /**
         * Pausing stops the poll and playing starts it, and the icon is refreshed afterwards to
         * match the new state.
         */
        fun togglePlayback(view: MediaControllerView) {
            val controlled = view.mediaPlayerController
            if (controlled.isPlaying()) {
                view.cancelProgressUpdates()
                controlled.pause()
            } else {
                view.startProgressUpdates()
                controlled.play()
            }
            view.updatePlayButton()
        }

        fun updateProgress(view: MediaControllerView) {
            val controlled = view.mediaPlayerController
            if (controlled.isPlaying()) {
                val duration = controlled.getDuration()
                val position = controlled.getCurrentPosition()
                // Progress updates only once buffering covers the played share, and duration > 0
                // guards the divisions; e.g. position 30000 of 120000 is 25%, so the buffer must
                // be at least 25.
                if (duration > 0 && controlled.getBufferPercentage() >= position * 100L / duration) {
                    // Long arithmetic prevents position times max from overflowing Int.
                    view.seekBar.progress = (position.toLong() * view.seekBar.max / duration).toInt()
                    view.seekBar.secondaryProgress = controlled.getBufferPercentage() * view.seekBar.max / 100

                    // For example, 3725000 ms left gives 1 h, 2 min, 5 s, shown as "-1:02:05";
                    // with zero left, "00:00" appears without a sign.
                    val remaining = duration - position
                    val seconds = remaining / 1000 % 60
                    val minutes = remaining / 60000 % 60
                    val hours = remaining / 3600000
                    var text = if (hours > 0)
                        Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString()
                    else
                        Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
                    if (remaining > 0)
                        text = "-" + text
                    view.endTime.text = text
                }
            }
        }

        fun stopTracking(view: MediaControllerView) {
            view.cancelProgressUpdates()
        }

        fun seekBarOf(view: MediaControllerView): SeekBar {
            return view.seekBar
        }

        fun resumeProgress(view: MediaControllerView) {
            view.startProgressUpdates()
        }
    }
}
