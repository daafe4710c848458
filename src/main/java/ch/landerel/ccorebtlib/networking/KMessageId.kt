/*
 * JSON-mapped message identifier with organisation and vehicle ids. carIdentifier builds a new
 * CarIdentifier from those two ids on every access.
 */
package ch.landerel.ccorebtlib.networking

import ch.landerel.ccorebtlib.entities.internal.CarIdentifier

import com.google.gson.annotations.SerializedName

data class KMessageId(
    @SerializedName("id") val identifier: Int,
    @SerializedName("oid") val organisationId: Int,
    @SerializedName("vid") val vehicleId: Int
) {
    internal val carIdentifier: CarIdentifier
        get() = CarIdentifier(
            organisationId, vehicleId
        )
}
