/*
 * Persists a single access token in the private "CAppLib" shared preferences, together with the
 * app key it belongs to. saveAccessToken writes the app key, the token and the expiry in
 * milliseconds. getAccessToken returns a token only when the stored app key matches, a token
 * string exists and the expiry is positive and still in the future. removeAccessToken clears all
 * three entries.
 */
package ch.landerel.ccorebtlib.networking

import android.content.Context

import ch.landerel.ccorebtlib.entities.AppKey
import ch.landerel.ccorebtlib.networking.responseEntities.AccessToken

import java.util.Date

class AccessTokenStorage {
    fun getAccessToken(appKey: AppKey, context: Context): AccessToken? {
        val sP = context.getSharedPreferences("CAppLib", Context.MODE_PRIVATE)
        val savedAppKey = sP.getString("CAppLib.ccom.tokenAppKey", null)
        val savedAccessToken = sP.getString("CAppLib.ccom.accessToken", null)
        // A missing expiry reads as 0, which the check below treats as having no token.
        val expirationDate = sP.getLong("CAppLib.ccom.accessTokenExpiryDate",0)
        if (appKey.appKey != savedAppKey) {
            return null
        }
        savedAccessToken ?: return null
        if (expirationDate <= 0) {
            return null
        }
        val date = Date(expirationDate)
        // A token that expires exactly at the current millisecond already counts as expired.
        if (date <= Date()) {
            return null
        }
        return AccessToken(savedAccessToken, date)
    }

    internal fun removeAccessToken(context: Context) {
        val sP = context.getSharedPreferences("CAppLib", Context.MODE_PRIVATE)
        val editor = sP.edit()
        editor.remove("CAppLib.ccom.tokenAppKey")
        editor.remove("CAppLib.ccom.accessToken")
        editor.remove("CAppLib.ccom.accessTokenExpiryDate")
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        editor.apply()
    }

    internal fun saveAccessToken(accessToken: AccessToken, appKey: AppKey, context: Context) {
        val sP = context.getSharedPreferences("CAppLib", Context.MODE_PRIVATE)
        val editor = sP.edit()
        editor.putString("CAppLib.ccom.tokenAppKey", appKey.appKey)
        editor.putString("CAppLib.ccom.accessToken", accessToken.accessToken)
        editor.putLong("CAppLib.ccom.accessTokenExpiryDate", accessToken.expirationDate.time)
        editor.apply()
    }

    companion object
}
