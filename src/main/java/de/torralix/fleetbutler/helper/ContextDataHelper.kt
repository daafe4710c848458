package de.torralix.fleetbutler.helper

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

/**
 * Facts about the device that go into the connection logs.
 */
object ContextDataHelper {

    private const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"

    /**
     * The installed Play services version, or null when they are not installed.
     */
    @JvmStatic
    fun getDevicePlayServicesVersion(context: Context): Long? {
        return try {
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(PLAY_SERVICES_PACKAGE, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
