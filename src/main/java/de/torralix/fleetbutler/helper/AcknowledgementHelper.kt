package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.tapadoo.alerter.Alert
import com.tapadoo.alerter.Alerter

import de.torralix.fleetbutler.R

class AcknowledgementHelper {

    /**
     * The context (style) which can be set for an in-app acknowledgement.
     */
    enum class EnumAlertContext {
        SUCCESS,
        WARNING,
        FAILURE,
        NO_CONTEXT
    }

    companion object {

        /**
         * Show an in-app notification after an operation completed.
         *
         * @param activity The activity from which the procedure originates as well as the activity on which the Acknowledgement will be displayed.
         * @param message The message to be displayed.
         */
        @JvmStatic
        fun showAcknowledgement(activity: Activity?, message: String, duration: Int?, alertContext: EnumAlertContext): Alert? {

            // If activity is null or finishing, return null
            if (activity == null || activity.isFinishing)
                // Nothing is shown on an activity that is going away, and callers get null instead
                // of an Alert.
                return null

            val alertView = Alerter.create(activity)
                .setText(message)
                .enableSwipeToDismiss()
                .setTextAppearance(R.style.AlertTextAppearance_Text_Custom)
                .enableIconPulse(false)

            // Each context sets both a background and an icon. NO_CONTEXT hides the icon instead.
            when(alertContext) {
                EnumAlertContext.SUCCESS -> {
                    alertView.setBackgroundColorRes(R.color.successBackground)
                    alertView.setIcon(R.drawable.ic_check_white)
                }
                EnumAlertContext.WARNING -> {
                    alertView.setBackgroundColorRes(R.color.warningBackground)
                    alertView.setIcon(R.drawable.ic_error_outline_white_24dp)
                }
                EnumAlertContext.FAILURE -> {
                    alertView.setBackgroundColorRes(R.color.errorBackground)
                    alertView.setIcon(R.drawable.ic_error_outline_white_24dp)
                }
                EnumAlertContext.NO_CONTEXT -> {
                    alertView.setBackgroundColorRes(R.color.colorTextDark)
                    alertView.hideIcon()
                }
            }

            // A null duration keeps Alerter's own display time.
            if (duration != null) {
                alertView.setDuration(duration)
            }

            return alertView.show()
        }

        /**
         * Show a Snackbar.
         *
         * In case the `activity` does not have a coordinator layout this function will fall back to display a Toast.
         * Therefore the lifetime of the messges/Toasts may differ from the one displayed as Snackbars.
         *
         * @param activity The activity from which it will be searched for a coordinator layout to show the snackbar upon. This activity is also the one that will be checked for validity and then passed to the `showToast` funtion.
         */
        @JvmStatic
        fun showSnackbar(activity: Activity?, message: String, duration: Int): Snackbar? {

            // If activity is null, return null
            @Suppress("NAME_SHADOWING")
            val activity = activity ?: return null

            // If coordinator layout cannot be found
            val coordinatorLayout = activity.findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            // Without a coordinator layout the message appears as a Toast. The null return means
            // callers have no Snackbar to dismiss or change.
            if (coordinatorLayout == null) {
                showToast(activity, message, duration)
                return null
            }

            // The length passed here is replaced by `duration` further down.
            val snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG)
            val sbView = snackbar.view
            // The color comes from the activity so it uses the activity's theme resources.
            sbView.setBackgroundColor(ContextCompat.getColor(activity as Context, R.color.colorTextDark))
            val textView = sbView.findViewById(R.id.snackbar_text) as TextView?
            if (textView != null) {
                // Unlimited lines and no ellipsis, so long messages are shown in full instead of
                // being cut off.
                textView.maxLines = Integer.MAX_VALUE
                textView.ellipsize = null
                textView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            }

            snackbar.setDuration(duration)
            snackbar.show()
            return snackbar
        }

        /**
         * Helper function to show a message to the users as Toast.
         *
         * @param context The context from which the call to this function originates and which shall be passed to the toast.
         * @param message The message which shall be displayed.
         * @param duration The duration for how long the Toast shall be displayed. The number is passed to the `show()` function and must match `Toast.LENGTH`
         */
        @JvmStatic
        fun showToast(context: Context?, message: String, duration: Int) {

            // If context is null, return
            @Suppress("NAME_SHADOWING")
            val context = context ?: return

            // Make sure that the following is run in the UI thread
            Handler(Looper.getMainLooper()).post(Runnable {
                // LENGTH_LONG is overwritten on the next line. `duration` must be
                // Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
                val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                toast.duration = duration
                toast.show()
            })
        }

        /**
         * Show an alert dialog which has a title and a message.
         *
         * This might be used if more details about e.g. a Toast shall be shown.
         *
         * @param context The context used to show the dialog.
         * @param titleText Title of the dialog.
         * @param contentText Message of the dialog.
         *
         * @return The alert dialog object. Returns null in case no context has been provided.
         */
        @JvmStatic
        fun showAlertDialog(context: Activity?, titleText: String, contentText: String): AlertDialog? {

            // Only continue if there is a message and context is not null and is not finishing
            if (contentText == "" || context == null || context.isFinishing)
                // An empty message shows no dialog at all. An empty title is still allowed.
                return null

            return MaterialAlertDialogBuilder(context, R.style.WhiteLabelAlertDialog)
                .setTitle(titleText)
                .setMessage(contentText)
                // Add a dismiss button
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }

        /**
         * Show an dialog which disappears after a fixed amount of time.
         *
         * @param context The context used to show the dialog.
         * @param successText Text shown below the check mark.
         * @param dismissListener Listener which is run when the dialog is dismissed.
         *
         * @return The dialog object. Returns null in case no context has been provided.
         */
        @JvmStatic
        fun showSuccessDialog(context: Activity?, successText: String, dismissListener: DialogInterface.OnDismissListener?): MaterialDialog? {

            // Only continue if context is not null and is not finishing
            if (context == null || context.isFinishing)
                return null

            // Build the layout
            val layoutView= LayoutInflater.from(context).inflate(R.layout.layout_feedback_checkmark, null)
            layoutView?.findViewById<TextView>(R.id.text)?.text = successText
            layoutView?.findViewById<ImageView>(R.id.image)?.setBackgroundResource(R.drawable.animated_check_mark)
            // The layout must contain R.id.image. Otherwise this cast of a null background throws.
            val checkmark = layoutView?.findViewById<ImageView>(R.id.image)?.background as AnimatedVectorDrawable
            checkmark.start()

            // Build the dialog
            val dialog = MaterialDialog(context)
            dialog.customView(
                view = layoutView
            )
            dialog.show()
            // noAutoDismiss keeps button presses from closing the dialog, so the timer or the user
            // closes it. This dialog is what callers get back.
            val dialogDefined = dialog.noAutoDismiss()

            // Dismiss it again after 2 seconds
            val mainHandler = Handler(Looper.getMainLooper())
            // Runs 2000 ms after show. The check avoids dismissing a dialog whose activity is
            // already finishing or destroyed.
            mainHandler.postDelayed({
                if (!context.isFinishing && !context.isDestroyed) {
                    dialog.dismiss()
                }
            } , 2000L)

            // Run listener when dialog is dismissed
            dialog.onDismiss { dismissListener?.onDismiss(it) }

            // return
            return dialogDefined
        }

        /**
         * Show a Snackbar which allows the user to select an action.
         *
         * @param activity The activity from which it will be searched for a coordinator layout to show the snackbar upon.
         */
        @JvmStatic
        fun showSnackbarAction(activity: Activity, message: String, action: String, onClickListener: View.OnClickListener) {

            // If coordinator layout cannot be found
            val coordinatorLayout = activity.findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            if (coordinatorLayout == null) {
                // Without a coordinator layout the message goes to ErrorHelper and the action
                // button is dropped.
                ErrorHelper.onApiError(activity.applicationContext, message)
                return
            }

            // LENGTH_INDEFINITE keeps the Snackbar visible until the action is used or it is
            // dismissed.
            val snackbar = Snackbar.make(
                coordinatorLayout,
                message,
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction(action, onClickListener)
            val textView = snackbar.view.findViewById(R.id.snackbar_text) as TextView?
            if (textView != null) {
                textView.maxLines = Integer.MAX_VALUE
                textView.ellipsize = null
            }
            snackbar.show()
        }
    }

}
