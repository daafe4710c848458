package de.torralix.fleetbutler.helper

import android.net.Uri

import de.torralix.fleetbutler_sdk.models.AppUserNotification
import de.torralix.fleetbutler_sdk.models.EnumAppUserNotificationName

class AppLinksHelper {

    companion object {

        /**
         * Get the type of supported app links URIs.
         *
         * @param appLinksUri The URI which is monitores and opened by Android by the user.
         *
         * @return The type of application link. In case the application link (URI) is not supported or not present it returns null.
         */
        @JvmStatic
        fun getAppLinksType(appLinksUri: Uri?): EnumAppLinksType? {

            if (appLinksUri != null) {
                val appLinksPathSegments = appLinksUri.pathSegments
                // contains() matches a segment anywhere in the path and does not check order.
                // Magic links are tested first, so a path with "teams", "login" and "qr" counts as
                // MAGIC_LINK. Example: /teams/5/login/abc has 4 segments.
                if (appLinksPathSegments.contains("teams") && appLinksPathSegments.contains("login") && appLinksPathSegments.size >= 4)
                    return EnumAppLinksType.MAGIC_LINK
                else if (appLinksPathSegments.contains("qr") && appLinksPathSegments.size >= 2)
                    return EnumAppLinksType.QR_CODE
                else if (appLinksPathSegments.contains("deeplink"))
                    return EnumAppLinksType.DEEP_LINK
            }
            return null
        }

        /**
         * For a supported app link type QRCode this function returns the secret code that was embedded in the app link.
         *
         * @param appLinksUri The URI as it was received by the user.
         *
         * @return The secretCode or null if the appLinksType is not supported at all or not QR code.
         */
        @JvmStatic
        fun getSecretCodeFromAppLink(appLinksUri: Uri?): String? {

            if (getAppLinksType(appLinksUri) != EnumAppLinksType.QR_CODE)
                return null

            if (appLinksUri != null) {
                val appLinksPathSegments = appLinksUri.pathSegments
                if (appLinksPathSegments.contains("qr") && appLinksPathSegments.size >= 2)
                    // The secret is always the second segment, wherever "qr" appears. Example:
                    // /qr/abc gives "abc".
                    return appLinksPathSegments[1]
            }
            return null
        }

        /**
         * For a supported app link this function returns an app notification object.
         *
         * @param appLinksUri The URI as it was received by the user.
         *
         * @return The app notification object or null if the app link does not request a supported action.
         */
        @JvmStatic
        fun getAppUserNotificationFromAppLink(appLinksUri: Uri?): AppUserNotification? {

            if (appLinksUri != null) {
                val notification = AppUserNotification()
                val notificationData = hashMapOf<String, String?>()

                val pathSegments = appLinksUri.pathSegments

                for (name in appLinksUri.queryParameterNames) {
                    // Parameters without a value are skipped. For a repeated name, only its first
                    // value is kept.
                    val value = appLinksUri.getQueryParameter(name) ?: continue
                    notificationData[name] = value
                }

                // createBooking is the only action handled. Any other path gives null.
                if (pathSegments.contains("createBooking")) {
                    notification.name = EnumAppUserNotificationName.ACTION_CREATE_BOOKING
                    // An id that is missing or not a number becomes null rather than failing.
                    notification.teamId = notificationData["teamId"]?.toIntOrNull()
                    notification.carId = notificationData["carId"]?.toIntOrNull()
                    return  notification
                }
            }
            return null
        }
    }

    enum class EnumAppLinksType {
        DEEP_LINK,
        MAGIC_LINK,
        QR_CODE
    }
}
