package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * What a team offers and how the app presents it; a missing switch counts as off.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamFeatures extends BaseModel {

    @JsonProperty("free_floating")
    public Boolean freeFloating;

    @JsonProperty("station_based_map")
    public Boolean stationBasedMap;

    @JsonProperty("station_based_map_shows_parkings")
    public Boolean stationBasedMapShowsParkings;

    @JsonProperty("station_based_map_shows_vehicles")
    public Boolean stationBasedMapShowsVehicles;

    @JsonProperty("private_bookings")
    public Boolean privateBookings;

    @JsonProperty("commercial_bookings")
    public Boolean commercialBookings;

    @JsonProperty("cost_centers")
    public Boolean costCenters;

    @JsonProperty("customer_reference")
    public Boolean customerReference;

    @JsonProperty("enable_pin_security")
    public Boolean enablePinSecurity;

    @JsonProperty("family_sharing")
    public Boolean familySharing;

    @JsonProperty("carpooling")
    public Boolean carpooling;

    @JsonProperty("advertise_damage_assessment")
    public Boolean advertiseDamageAssessment;

    @JsonProperty("requires_client_proximity_for_remote_unlock")
    public Boolean requiresClientProximityForRemoteUnlock;

    @JsonProperty("default_mode_private")
    public Boolean defaultModePrivate;

    /** Whether the signed-in user has joined the team's carpooling. */
    @JsonProperty("user_enrolled_for_carpooling")
    public Boolean userEnrolledForCarpooling;

    /** The work address carpools of the team drive to. */
    @JsonProperty("carpooling_address")
    public String carpoolingAddress;

    @JsonProperty("subscriptions_management_url")
    public String subscriptionsManagementUrl;

    /** Seconds a new booking lasts unless the user picks another end. */
    @JsonProperty("suggested_booking_duration")
    public Integer suggestedBookingDuration;

    /** Appended to the legal pages' addresses so each team opens its own, e.g. "?team=5". */
    @JsonProperty("team_url_extension")
    public String teamUrlExtension;
}
