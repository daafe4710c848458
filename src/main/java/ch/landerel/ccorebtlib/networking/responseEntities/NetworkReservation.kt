package ch.landerel.ccorebtlib.networking.responseEntities

import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * A reservation as CCom sends it; the car and vehicle name come alongside.
 */
data class NetworkReservation(
    @SerializedName("id") val identifier: Int,
    val state: State,
    val begin: Date?,
    val end: Date?
) {
    enum class State {
        CREATED, DELETED
    }
}
