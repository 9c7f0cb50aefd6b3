/*
 * Builds the launch screen from its layout: an AvatarChooser on the avatar view, and a vertical
 * list that gets its adapter only once the server's content guide arrives.
 */
package flipboard.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.AvatarChooser
import flipboard.gui.ContentGuideAdapter
import flipboard.service.ApiManager
import flipboard.toolbox.ObservableUtil

/** The launcher: the user's avatar, to choose another, over the content guide from the server. */
class LaunchActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        AvatarChooser(this, findViewById(R.id.launch_avatar)) {}
        val contentGuide = findViewById<RecyclerView>(R.id.launch_content_guide)
        contentGuide.layoutManager = LinearLayoutManager(this)
        // The request runs on IO and its result comes back on main, so setting the adapter or
        // showing the error in the message bar happens on the UI thread.
        ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(ApiManager.getApi().contentGuide()))
                .subscribe({ contentGuide.adapter = ContentGuideAdapter(this, it) }, { messageBar.showError(it.toString()) })
    }
}
