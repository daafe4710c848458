package de.torralix.fleetbutler.helper

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Files for photos taken in the app.
 */
object CameraHelper {

    /**
     * A new, empty JPEG file in the app's picture folder, named by the time it was taken; null when
     * it cannot be created.
     */
    @JvmStatic
    fun createImageFile(context: Context?): File? {
        val directory = context?.getExternalFilesDir(null) ?: context?.filesDir ?: return null
        val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        return try {
            File.createTempFile(name, ".jpg", directory)
        } catch (e: IOException) {
            null
        }
    }
}
