/*
 * Builds the login methods the app offers from the supported_login_methods string-array resource.
 * Each entry becomes a parcelable LoginMethod whose title, icon and background colour come from
 * PrintHelper. Entries are mapped through EnumLoginMethod, so an unrecognised string becomes EMAIL
 * rather than failing.
 */
package de.torralix.fleetbutler.helper

import android.content.Context
import android.os.Parcelable
import de.torralix.fleetbutler.R
import kotlinx.parcelize.Parcelize

class LoginMethodsHelper {

    companion object {
        @JvmStatic
        fun getLoginMethods(context: Context?): ArrayList<LoginMethod>? {
            // Without a Context the resource array cannot be read, so callers get null instead of
            // an empty list.
            if (context == null) return null
            val loginMethods = ArrayList<LoginMethod>()
            // The result keeps the order of the resource array, and duplicate entries stay
            // duplicated.
            for (loginMethodString in context.resources.getStringArray(R.array.supported_login_methods).toCollection(
                arrayListOf()
            )) {
                val loginMethod =
                    LoginMethod(EnumLoginMethod.getEnumByValue(loginMethodString))
                loginMethod.title = PrintHelper.loginMethod(context, loginMethod.type)
                loginMethod.imageResource =
                    PrintHelper.loginMethodIcon(loginMethod.type)
                loginMethod.backgroundColorHex =
                    PrintHelper.loginMethodBackgroundColorHex(
                        loginMethod.type
                    )
                loginMethods.add(loginMethod)
            }
            return loginMethods
        }
    }

    enum class EnumLoginMethod(private val text: String) {
        EMAIL("email"),
        CARLOG("carlog");

        /**
         * getEnumByValue compares input against this text, so "carlog" maps to CARLOG.
         */
        override fun toString(): String {
            return text
        }

        companion object {
            // Unknown, null or empty values fall back to EMAIL
            fun getEnumByValue(value: String?): EnumLoginMethod {
                if (value.isNullOrEmpty()) return EMAIL
                for (enum in values()) {
                    if (value == enum.toString()) {
                        return enum
                    }
                }
                return EMAIL
            }
        }
    }

    @Parcelize
    data class LoginMethod(
        var type: EnumLoginMethod,
        var title: String? = null,
        var imageResource: Int? = null,
        var backgroundColorHex: String? = null
    ) : Parcelable
}
