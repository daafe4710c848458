/*
 * Runs booking actions and QR code static links through the Api and reports progress to a
 * BookingActionListener. handleQrCodeActions takes the secret code from the link and fetches its
 * notification. handleStaticLinkNotification then either passes a create-booking notification to
 * the listener or runs handleBookingAction, which performs the action on the server. On the QR
 * path that leads to a booking action, onBookingActionHandlingStarted fires twice, once for each
 * step.
 */
package de.torralix.fleetbutler.helper

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.AppUserNotification
import de.torralix.fleetbutler_sdk.models.BookingActionExecutionResponse
import de.torralix.fleetbutler_sdk.models.EnumAppUserNotificationName
import de.torralix.fleetbutler_sdk.models.EnumBookingActionExecutionResult
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class BookingActionHelper {

    companion object {

        @JvmStatic
        fun handleBookingAction(activity: Activity, bookingActionId: String?, listener: BookingActionListener) {
            if (bookingActionId == null) {
                return
            }
            listener.onBookingActionHandlingStarted()
            Api.getInstance().performBookingAction(activity, bookingActionId, object : BasicCallback<BookingActionExecutionResponse>(activity) {
                override fun success(response: BookingActionExecutionResponse) {
                    super.success(response)
                    // A missing result, or any value other than SUCCEEDED or FAILED, counts as
                    // finished with no message.
                    when (response.result?.result) {
                        EnumBookingActionExecutionResult.SUCCEEDED -> listener.onBookingActionHandlingFinished(response.result?.message)
                        EnumBookingActionExecutionResult.FAILED -> listener.onBookingActionHandlingFailed(response.result?.message)
                        else -> listener.onBookingActionHandlingFinished()
                    }
                }

                override fun failure(error: Callback.Error, response: JSONObject?) {
                    // The BasicCallback failure handling runs first, then the listener learns of
                    // the failure without a message.
                    super.failure(error, response)
                    listener.onBookingActionHandlingFailed()
                }
            })
        }

        /**
         * Launches the required actions that are triggered by the QR code scanner.
         * @param staticLinkData    the scanned static link
         * @param listener          listener object to react upon the upcoming actions
         */
        @JvmStatic
        fun handleQrCodeActions(context: Activity?, staticLinkData: Uri?, listener: BookingActionListener) {
            // A null activity reports only failure, and onBookingActionHandlingStarted is not
            // called.
            context?.let {
                val secretCode = AppLinksHelper.getSecretCodeFromAppLink(staticLinkData)
                // An unsupported code shows an error and reports failure before any request is
                // made.
                if (secretCode == null || TextUtils.isEmpty(secretCode)) {
                    ErrorHelper.showError(context, context.getString(R.string.error_qr_code_not_supported))
                    listener.onBookingActionHandlingFailed()
                    return
                }
                listener.onBookingActionHandlingStarted()

                // Get static link data
                Api.getInstance().getStaticLink(context, secretCode, object : BasicCallback<AppUserNotification>(context) {
                    override fun success(appUserNotification: AppUserNotification) {
                        super.success(appUserNotification)
                        handleStaticLinkNotification(context, appUserNotification, staticLinkData, listener)
                    }

                    override fun failure(error: Callback.Error, response: JSONObject?) {
                        super.failure(error, response)
                        listener.onBookingActionHandlingFailed()
                    }
                })
            } ?: run {
                listener.onBookingActionHandlingFailed()
            }
        }

        @JvmStatic
        internal fun handleStaticLinkNotification(activity: Activity, appUserNotification: AppUserNotification, staticLinkData: Uri?, listener: BookingActionListener) = when (appUserNotification.name) {
            EnumAppUserNotificationName.ACTION_CREATE_BOOKING -> listener.onReceivedCreateBookingNotification(appUserNotification, staticLinkData)
            // The booking action id is turned into a String because handleBookingAction takes a
            // String id.
            EnumAppUserNotificationName.BOOKING_ACTION -> appUserNotification.bookingAction?.id?.toString()?.let { handleBookingAction(activity, it, listener) } ?: listener.onBookingActionHandlingFailed()
            else -> listener.onBookingActionHandlingFailed()
        }
    }

    /**
     * The message parameters default to null, so callers may finish or fail without a text.
     */
    interface BookingActionListener {
        fun onBookingActionHandlingStarted()
        fun onBookingActionHandlingFinished(message: String? = null)
        fun onBookingActionHandlingFailed(message: String? = null)
        fun onReceivedCreateBookingNotification(appUserNotification: AppUserNotification, staticLinkData: Uri?)
    }
}
