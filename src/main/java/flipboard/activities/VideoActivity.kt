/*
 * Plays the intent's data URI in a VideoView centred on a black frame, with a MediaControllerView
 * along the bottom that a tap on the frame shows. The activity is the controller's PlayerControls,
 * and each control passes straight to the VideoView.
 */
package flipboard.activities

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.VideoView
import flipboard.gui.MediaControllerView

/** The video screen: plays the video at the intent's data, with the media controller shown on a touch. */
class VideoActivity : FlipboardActivity(), MediaControllerView.PlayerControls {
    /**
     * Lazy, so both views are made on first use in onCreate, after the activity has a context.
     */
    private val videoView by lazy { VideoView(this) }
    val controller by lazy { MediaControllerView(this, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        root.addView(videoView, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        root.addView(controller, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        root.setOnClickListener { controller.show() }
        setContentView(root)
        // Playback starts at once; SectionActivity puts a video item's parsed sourceURL here.
        videoView.setVideoURI(intent.data)
        videoView.start()
    }

    override fun play() = videoView.start()
    override fun pause() = videoView.pause()
    override fun seekTo(time: Int) = videoView.seekTo(time)
    override fun getCurrentPosition() = videoView.currentPosition
    override fun getDuration() = videoView.duration
    override fun isPlaying() = videoView.isPlaying
    override fun getBufferPercentage() = videoView.bufferPercentage
}
