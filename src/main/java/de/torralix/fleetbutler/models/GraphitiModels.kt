/*
 * Holds the data classes for the Graphiti resources the app reads: vehicles, bookings,
 * reservations, parkings, teams and the user's status. Every property is nullable and starts as
 * null, so a key absent from the JSON simply stays null. Vehicles, bookings, reservations,
 * parkings and their parts are Parcelable through @Parcelize, while team, area, feature, category
 * and status objects are not. A vehicle can carry bookings and reservations, and a booking can
 * carry its vehicle, so a Parcel holds whatever nested graph has been filled in.
 */
package de.torralix.fleetbutler.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import de.torralix.fleetbutler_sdk.models.AppUserNotification
import de.torralix.fleetbutler_sdk.models.Attachment
import de.torralix.fleetbutler_sdk.models.CarFeature
import de.torralix.fleetbutler_sdk.models.CarState
import de.torralix.fleetbutler_sdk.models.DeviceData
import de.torralix.fleetbutler_sdk.models.EnumBookingState
import de.torralix.fleetbutler_sdk.models.EnumExchangeType
import de.torralix.fleetbutler_sdk.models.EnumFuelType
import de.torralix.fleetbutler_sdk.models.EnumSharingSchema
import de.torralix.fleetbutler_sdk.models.EnumVehicleType
import de.torralix.fleetbutler_sdk.models.Image
import de.torralix.fleetbutler_sdk.models.Insurance
import de.torralix.fleetbutler_sdk.models.LatLng
import de.torralix.fleetbutler_sdk.models.Location
import de.torralix.fleetbutler_sdk.models.Pricing
import de.torralix.fleetbutler_sdk.models.ReturnRequirements
import de.torralix.fleetbutler_sdk.models.TeamFeatures
import kotlinx.parcelize.Parcelize
import java.util.Calendar

/*
 * Models of the Graphiti (JSON:API) resources. The client reads them with Gson in snake_case, so a
 * property's JSON name is its snake_case form unless @SerializedName says otherwise.
 */

/** A distance to the user: formatted for display, raw in metres. */
@Parcelize
class Distance(var formatted: String? = null, var rawValue: Float? = null) : Parcelable

/** Who may book a vehicle privately or for work, and its insurances. */
@Parcelize
class CarProvisioning(
    var commercialAccess: EnumProvisioningAccess? = null,
    var privateAccess: EnumProvisioningAccess? = null,
    var insurances: List<Insurance>? = null
) : Parcelable

/** Read by the client's wire-string enum adapter ("none", "full"). */
enum class EnumProvisioningAccess { NONE, FULL }

/**
 * Used both by parkings and by team areas, under different JSON keys: area_kind on a parking and
 * kind on a team area.
 */
enum class EnumTeamAreaKind { OPERATIONAL_AREA, RESTRICTED_AREA }

/**
 * vehicleType comes from the JSON key car_type. Both bookings and reservations are parcelled along
 * with the vehicle, together with any vehicle nested inside those bookings.
 */
@Parcelize
class GraphitiVehicle(
    var id: String? = null,
    var license: String? = null,
    var label: String? = null,
    var fuelType: EnumFuelType? = null,
    var fuelLevel: Int? = null,
    @SerializedName("car_type") var vehicleType: EnumVehicleType? = null,
    var image: Image? = null,
    var distance: Distance? = null,
    var location: Location? = null,
    var locationDetails: Location? = null,
    var pricing: Pricing? = null,
    var carFeatures: List<CarFeature>? = null,
    var legalDocuments: List<Attachment>? = null,
    var exchangeType: EnumExchangeType? = null,
    var carProvisioning: CarProvisioning? = null,
    var reservations: List<VehicleReservation>? = null,
    var bookings: List<GraphitiBooking>? = null,
    var vehicleUsageInstructionsUrl: String? = null,
    var availableDescription: String? = null,
    var hasFuelChargeCard: Boolean? = null
) : Parcelable

/**
 * The booking's vehicle comes from the JSON key car. carState, returnRequirements and the
 * vehicle's fuel type are the inputs that ReturnRequirementsHelper.getRequiredReturnSteps works
 * from.
 */
@Parcelize
class GraphitiBooking(
    var id: Int? = null,
    var from: Calendar? = null,
    var until: Calendar? = null,
    var startedAt: Calendar? = null,
    var state: EnumBookingState? = null,
    var teamId: Int? = null,
    var confirmationId: String? = null,
    @SerializedName("car") var vehicle: GraphitiVehicle? = null,
    var realTimePricing: Pricing? = null,
    var pricing: Pricing? = null,
    var carState: CarState? = null,
    var incompleteDriversLogCount: Int? = null,
    var deviceData: DeviceData? = null,
    var returnRequirements: ReturnRequirements? = null
) : Parcelable

/**
 * carId is a String, like GraphitiVehicle.id, and isPrivate is read from is_private under the
 * snake_case naming.
 */
@Parcelize
class VehicleReservation(
    var id: String? = null,
    var carId: String? = null,
    var from: Calendar? = null,
    var until: Calendar? = null,
    var isPrivate: Boolean? = null
) : Parcelable

/**
 * A parking can describe its area by a radius around center, by a polygon, or both.
 * navigationalPosition is kept apart from center. currentVehicles is read from current_cars.
 */
@Parcelize
class GraphitiParking(
    var id: Int? = null,
    var name: String? = null,
    var town: String? = null,
    var zipcode: String? = null,
    var street: String? = null,
    var streetNumber: String? = null,
    var radius: Float? = null,
    var polygon: List<LatLng>? = null,
    var navigationalPosition: Location? = null,
    var center: Location? = null,
    var areaKind: EnumTeamAreaKind? = null,
    var capacityMax: Int? = null,
    var capacityCurrentlyFree: Int? = null,
    var pickupDescription: String? = null,
    var returnDescription: String? = null,
    var image: Image? = null,
    var distance: Distance? = null,
    @SerializedName("current_cars") var currentVehicles: List<GraphitiVehicle>? = null
) : Parcelable

/**
 * Not Parcelable, unlike the vehicle and booking models. features uses the same TeamFeatures type
 * that TeamHelper reads from the selected team.
 */
class GraphitiTeam {
    var id: Int? = null
    var etag: String? = null
    var sharingSchema: EnumSharingSchema? = null
    var features: TeamFeatures? = null
    var areas: List<TeamArea>? = null
    var image: Image? = null
}

class TeamArea {
    var id: Int? = null
    @SerializedName("kind") var areaKind: EnumTeamAreaKind? = null
    var polygon: List<LatLng>? = null
    /**
     * Unlike a parking's center, which is a Location, a team area's center is a plain LatLng
     * without a radius.
     */
    var center: LatLng? = null
}

class GraphitiCarFeature {
    var id: Int? = null
    var name: String? = null
}

class GraphitiVehicleCategory {
    var id: Int? = null
    var name: String? = null
}

/** The signed-in user's open reservations, bookings and notifications. */
class UserStatus {
    /**
     * Each list stays null when the response lacks its key, so an empty list and a missing one are
     * not the same here.
     */
    var appUserNotifications: List<AppUserNotification>? = null
    var bookings: List<GraphitiBooking>? = null
    var reservations: List<VehicleReservation>? = null
}
