package de.torralix.fleetbutler.helper

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import de.torralix.fleetbutler_sdk.Api
import java.io.File

/**
 * Downloads through the system download manager into the app's own download folder (shared by
 * the FileProvider as external_files), where the file is found again by its name.
 */
object DownloadHelper {

    /**
     * @param isAuthorized the file is served to the signed-in user: the request carries the API
     * token like the API calls do
     * @return the download id the finish broadcast names, -1 when nothing was started
     */
    @JvmStatic
    fun downloadFile(activity: Activity, url: String?, fileName: String, isAuthorized: Boolean): Long {
        if (url.isNullOrEmpty()) return -1
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager? ?: return -1
        val request = DownloadManager.Request(Uri.parse(url))
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        if (isAuthorized) {
            Api.getInstance().authorization?.let { request.addRequestHeader("Authorization", "Bearer $it") }
        }
        return manager.enqueue(request)
    }

    @JvmStatic
    fun getDownloadedFile(context: Context, fileName: String): File? {
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
        return File(folder, fileName).takeIf { it.exists() }
    }
}
