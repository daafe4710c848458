package de.torralix.fleetbutler.models

import org.json.JSONObject

/**
 * The visible map region, sent as the Graphiti filter bounding_box.
 */
class BoundingBox {
    var neLat: Float? = null
    var neLng: Float? = null
    var swLat: Float? = null
    var swLng: Float? = null

    fun toJSON(): Any = JSONObject()
        .put("ne_lat", neLat)
        .put("ne_lng", neLng)
        .put("sw_lat", swLat)
        .put("sw_lng", swLng)
        .toString()
}
