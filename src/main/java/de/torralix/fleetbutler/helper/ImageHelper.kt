package de.torralix.fleetbutler.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * Shrinks photos before they are uploaded.
 */
object ImageHelper {

    /**
     * Writes a copy of the image whose longer side is at most maxSizePx into the cache folder and
     * returns it; a smaller image is copied unscaled. Returns null if the file can't be decoded.
     */
    @JvmStatic
    fun resizeImageFile(context: Context, file: File, maxSizePx: Int): File? {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        val scale = maxSizePx.toFloat() / max(bitmap.width, bitmap.height)
        val resized = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else {
            bitmap
        }
        val resizedFile = File(context.cacheDir, "resized_" + file.name)
        FileOutputStream(resizedFile).use { resized.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return resizedFile
    }
}
