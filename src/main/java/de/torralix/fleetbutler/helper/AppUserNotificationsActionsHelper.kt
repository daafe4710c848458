package de.torralix.fleetbutler.helper

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.EmptyHash
import de.torralix.fleetbutler_sdk.models.User

/**
 * What the app does for the actions of the user notifications.
 */
object AppUserNotificationsActionsHelper {

    /**
     * Has the backend send the confirmation link again, then tells the user where it went; a
     * failure is shown like any API error. Nothing is shown without a live activity.
     */
    @JvmStatic
    fun showEmailConfirmationDialog(user: User?, activity: Activity?) {
        if (activity == null || activity.isFinishing) return
        Api.getInstance().resendEmailConfirmation(activity, object : BasicCallback<EmptyHash>(activity) {
            override fun success(result: EmptyHash?) {
                super.success(result)
                if (activity.isFinishing) return
                MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog)
                    .setTitle(R.string.dashboard_confirm_email_button)
                    .setMessage(activity.getString(R.string.email_confirmation_dialog_text, user?.email ?: ""))
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        })
    }
}
