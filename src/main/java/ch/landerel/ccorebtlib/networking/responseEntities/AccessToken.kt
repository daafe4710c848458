/*
 * Pairs an access token string with the date at which it expires.
 */
package ch.landerel.ccorebtlib.networking.responseEntities

import java.util.Date

data class AccessToken(val accessToken: String, val expirationDate: Date)
