package ch.landerel.ccorebtlib.entities

import android.content.Context

/**
 * The application secret the backend hands out; it identifies the app towards CCom.
 */
class AppKey private constructor(val appKey: String) {

    internal fun store(context: Context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, appKey).apply()
    }

    override fun equals(other: Any?): Boolean = other is AppKey && other.appKey == appKey

    override fun hashCode(): Int = appKey.hashCode()

    companion object {
        internal const val PREFERENCES = "CAppLib"
        private const val KEY = "CAppLib.appKey"

        /**
         * Null for a blank key or one containing whitespace, which the backend never issues.
         */
        fun create(appKey: String): AppKey? {
            if (appKey.isBlank() || appKey.any { it.isWhitespace() }) return null
            return AppKey(appKey)
        }

        fun recover(context: Context): AppKey? {
            val stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null)
            return stored?.let { create(it) }
        }
    }
}
