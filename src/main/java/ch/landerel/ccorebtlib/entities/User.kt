package ch.landerel.ccorebtlib.entities

import android.content.Context

/**
 * The signed-in user the commands are sent for, stored with its app key so the library can act
 * after a restart.
 */
class User private constructor(val userIdString: String, val userId: UserId, val appKey: AppKey) {

    fun store(context: Context) {
        appKey.store(context)
        context.getSharedPreferences(AppKey.PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, userIdString).apply()
    }

    companion object {
        private const val KEY = "CAppLib.userId"

        /**
         * Null when the id is not made of hex digits (see UserId).
         */
        fun create(userId: String, appKey: AppKey): User? {
            val id = UserId.create(userId) ?: return null
            return User(userId, id, appKey)
        }

        fun recover(context: Context): User? {
            val appKey = AppKey.recover(context) ?: return null
            val userId = context.getSharedPreferences(AppKey.PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
            return create(userId, appKey)
        }
    }
}
