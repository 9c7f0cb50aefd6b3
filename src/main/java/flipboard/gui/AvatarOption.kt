package flipboard.gui

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

/** A choice in the avatar chooser's dialog; choosing it runs its [action]. */
sealed class AvatarOption(val action: (() -> Unit)?) {
    /** The image of one of the user's accounts at another service, shown with the account's name. */
    class AccountAvatarOption(val name: CharSequence?, val imageUrl: String?, action: () -> Unit) : AvatarOption(action)

    /** Something to do (take a photo, choose one, remove it), shown as an icon and a text. */
    class ActionAvatarOption(@StringRes val text: Int, @DrawableRes val icon: Int, action: () -> Unit) : AvatarOption(action)
}
