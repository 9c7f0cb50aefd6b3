/*
 * Lets the user pick an avatar for the flipboard account and shows it in the given image view.
 * Tapping the image builds a dialog of options: take a photo, pick one from the gallery, reuse the
 * image of another linked service account, and remove the current photo when one is set. Camera
 * and gallery images are loaded as a bitmap requested at 256 by 256 and compressed to JPEG. The
 * JPEG is uploaded, and the URL the server returns becomes the new avatar. Removing a photo,
 * picking an account image and the upload's result all end in dismissAndInvoke, which closes the
 * dialog on success and then calls onChooseComplete.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.AvatarOption.AccountAvatarOption
import flipboard.gui.AvatarOption.ActionAvatarOption
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.dialog.OptionDialogListener
import flipboard.service.Api
import flipboard.service.ApiManager
import flipboard.service.FlipboardManager
import flipboard.service.ServiceRegistry
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.UiUtil
import flipboard.toolbox.rx.FlapSubscriber
import flipboard.util.ImageLoader
import flipboard.util.Util
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream

/**
 * Shows the add-photo icon while no avatar is set. Clicking it opens a dialog with several [AvatarOption]s.
 */
class AvatarChooser(private val activity: FlipboardActivity, private val avatarImage: ImageView, private val onChooseComplete: () -> Unit) {
    /**
     * Current avatar URL, or null when none is set. setAvatarUrl keeps it in step with the image
     * view, and it is read on each tap to decide whether to offer removal. JvmField exposes it to
     * Java callers as a plain field.
     */
    @JvmField
    var avatarUrl: String? = null

    init {
        val flipboardAccount = FlipboardManager.instance.user.findServiceByName("flipboard")
        // Starts from the flipboard account's image, so an existing avatar shows at once; a
        // missing account or image leaves the add-photo icon.
        setAvatarUrl(flipboardAccount?.imageUrl)
        avatarImage.setOnClickListener {
            // The option list is rebuilt on every tap, so the account images and the remove option
            // match the state at that moment.
            val avatarOptions = mutableListOf<AvatarOption>()

            avatarOptions += ActionAvatarOption(R.string.take_photo, R.drawable.camera, {
                // A timestamped name gives each capture its own file; if the file cannot be
                // created, this option does nothing.
                val file = UiUtil.createFile(activity, "avatar_images", "${System.currentTimeMillis()}.jpg")
                if (file != null) {
                    val fileUri = FileProvider.getUriForFile(activity, activity.getString(R.string.share_file_provider_authorities), file)
                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                    // The camera app writes into the file through the content URI, so every
                    // activity that can handle the capture intent is first granted read and write
                    // access to it.
                    val resInfoList = activity.packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (packageName in resInfoList.map { it.activityInfo.packageName }) {
                        activity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivityForResult(cameraIntent, 123, object : FlipboardActivity.ActivityResultListener {
                        override fun onActivityResult(resultCode: Int, data: Intent?) {
                            // Access is revoked whatever the result, and only RESULT_OK leads to
                            // an upload.
                            activity.revokeUriPermission(fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            if (resultCode == Activity.RESULT_OK) {
                                uploadImage(fileUri)
                            }
                        }
                    })
                }
            })
            avatarOptions += ActionAvatarOption(R.string.choose_existing_photo, R.drawable.photos, {
                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
                galleryIntent.type = "image/*"
                activity.startActivityForResult(galleryIntent, 123, GalleryResultListener())
            })

            // Linked services that have an image become extra options; the flipboard service is
            // excluded, since init already loaded its image.
            var accountsWithAvatars = ServiceRegistry.getServices().values
                .filterNot { it.id == "flipboard" }
                .map { FlipboardManager.instance.user.findServiceByName(it.id) }
                .filterNotNull()
                .filter { it.imageUrl != null }
            avatarOptions += accountsWithAvatars.map {
                val imageUrl = it.imageUrl
                AccountAvatarOption(it.name, imageUrl, { selectServiceAvatar(imageUrl) })
            }

            // Remove is offered only while an avatar is set; it restores the add-photo icon and
            // counts as a success.
            if (avatarUrl != null) {
                avatarOptions += ActionAvatarOption(R.string.remove_photo, R.drawable.icon_remove, {
                    setAvatarUrl(null)
                    dismissAndInvoke(true)
                })
            }

            val dialog = DialogBuilder()
            dialog.setTitle(R.string.compose_screen_pick_source)
            dialog.setAdapter(OptionsAdapter(avatarOptions))
            dialog.setOptionListener(object : OptionDialogListener() {
                override fun onDialogOptionSelected(position: Int): Boolean {
                    // The return value reports whether an action ran; an option without an action
                    // returns false.
                    val action = avatarOptions[position].action
                    if (action != null) {
                        action()
                        return true
                    } else {
                        return false
                    }
                }
            })
            // dismissAndInvoke looks up this tag to close the dialog later.
            dialog.show(activity.supportFragmentManager, "dialog_avatar_chooser_source")
        }
    }

    private fun selectServiceAvatar(serviceAvatarUrl: String) {
        setAvatarUrl(serviceAvatarUrl)
        dismissAndInvoke(true)
    }

    private inner class GalleryResultListener : FlipboardActivity.ActivityResultListener {
        override fun onActivityResult(resultCode: Int, intent: Intent?) {
            if (resultCode == Activity.RESULT_OK) {
                // A null result intent or a missing data URI reaches uploadImage as null, which
                // ignores it.
                val pickedImageUri = intent?.data
                uploadImage(pickedImageUri)
            }
        }
    }

    /**
     * Loads the bitmap on the IO scheduler, delivers it on the main thread and hands it to
     * AvatarUploadSubscriber; a null URI does nothing.
     */
    private fun uploadImage(uri: Uri?) {
        if (uri != null) {
            val observable = ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(
                    ImageLoader.with(activity).load(uri.toString()).asBitmapObservable(256, 256)))
            observable.subscribe(AvatarUploadSubscriber(this))
        }
    }

    /**
     * A nested class rather than an inner one, so it reaches the activity and callbacks through
     * its chooser field.
     */
    private class AvatarUploadSubscriber(val chooser: AvatarChooser) : FlapSubscriber<Bitmap>() {
        override fun onError(e: Throwable) {
            FlipboardManager.instance.scheduleInMainThread {
                chooser.activity.hideLoadingIndicator()
                // A failed image load shows an error but does not call dismissAndInvoke, so
                // onChooseComplete is not run in this case.
                chooser.activity.messageBar.showError(chooser.activity.getString(R.string.upload_bad_image))
            }
        }

        override fun onNext(bitmap: Bitmap) {
            FlipboardManager.instance.scheduleInMainThread {
                chooser.activity.hideLoadingIndicator()
                chooser.activity.messageBar.showProgress(0, 0)
            }

            // Re-encodes the bitmap in memory as JPEG at quality 85; the whole byte array becomes
            // the image/jpeg request body.
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
            val imageBytes = output.toByteArray()
            ObservableUtil.observeOnMain(ObservableUtil.subscribeOnIo(
                    ApiManager.getApi().uploadAvatarImage(RequestBody.create(MediaType.parse("image/jpeg"), imageBytes))))
                    .subscribe(UploadResultSubscriber(chooser))
        }
    }

    private class UploadResultSubscriber(val chooser: AvatarChooser) : FlapSubscriber<Api.ServiceAvatarUrlResult>() {
        override fun onError(e: Throwable) {
            FlipboardManager.instance.scheduleInMainThread {
                chooser.activity.hideLoadingIndicator()
                chooser.activity.messageBar.showError(chooser.activity.getString(R.string.compose_screen_avatar_update_failure_message))
            }
            // A failed upload passes false, so the dialog is not dismissed, but onChooseComplete
            // still runs.
            chooser.dismissAndInvoke(false)
        }

        override fun onNext(result: Api.ServiceAvatarUrlResult) {
            FlipboardManager.instance.scheduleInMainThread {
                chooser.activity.hideLoadingIndicator()
                chooser.activity.messageBar.submitEvent(Util.BasicMessageEventResult.Success)
                // The URL returned by the server becomes avatarUrl and is loaded into the image
                // view.
                chooser.setAvatarUrl(result.image)
            }
            chooser.dismissAndInvoke(true)
        }
    }

    /**
     * Only a success closes the dialog, found by the tag given in show; onChooseComplete runs in
     * both cases. The as? cast yields null, and nothing is dismissed, when no DialogBuilder has
     * that tag.
     */
    private fun dismissAndInvoke(success: Boolean) {
        if (success) {
            (activity.supportFragmentManager.findFragmentByTag("dialog_avatar_chooser_source") as? DialogBuilder)?.dismiss()
        }
        onChooseComplete()
    }

    /**
     * A null URL shows the add-photo icon; any other URL is loaded circle-cropped, with that same
     * icon as its placeholder.
     */
    fun setAvatarUrl(url: String?) {
        avatarUrl = url
        if (url == null) {
            avatarImage.setImageResource(R.drawable.ic_add_a_photo_circle)
        }
        else {
            ImageLoader.with(activity).circleCrop().placeholder(R.drawable.ic_add_a_photo_circle).load(url).into(avatarImage)
        }
    }

    private inner class OptionsAdapter(private val options: List<AvatarOption>) : RecyclerView.Adapter<OptionViewHolder>() {
        override fun getItemCount() = options.size
        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            // The option is stored on the holder so that the holder's click listener can run its
            // action.
            holder.option = options[position]
            val option = holder.option
            if (option is AccountAvatarOption) {
                ImageLoader.with(activity).circleCrop().load(option.imageUrl).into(holder.image)
                holder.text.text = option.name
            }
            else if (option is ActionAvatarOption) {
                holder.image.setImageResource(option.icon)
                holder.text.setText(option.text)
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder = OptionViewHolder(parent)
    }

    private inner class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        constructor(parent: ViewGroup) : this(LayoutInflater.from(parent.context).inflate(R.layout.avatar_chooser_option_row, parent, false))
        val image = itemView.findViewById(R.id.avatar_chooser_option_row_icon) as ImageView
        val text = itemView.findViewById(R.id.avatar_chooser_option_row_text) as TextView
        var option: AvatarOption? = null
        init {
            // The option is read at click time, so a recycled holder runs the action it is bound
            // to now.
            itemView.setOnClickListener { option?.action?.invoke() }
        }
    }
}
