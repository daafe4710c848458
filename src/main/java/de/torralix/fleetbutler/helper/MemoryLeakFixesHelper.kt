package de.torralix.fleetbutler.helper

import android.app.Application
import android.content.Context
import android.os.UserManager
import android.util.Log

/**
 * Works around platform leaks of activity contexts.
 */
object MemoryLeakFixesHelper {

    /**
     * UserManager.get() keeps the first context it is given; handing it the application first means
     * no activity is kept later.
     */
    @JvmStatic
    fun fixUserManager(application: Application) {
        try {
            UserManager::class.java.getMethod("get", Context::class.java).invoke(null, application)
        } catch (e: Exception) {
            Log.w("MemoryLeakFixesHelper", "UserManager fix not applied", e)
        }
    }
}
