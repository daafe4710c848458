package de.torralix.fleetbutler.helper

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import de.torralix.fleetbutler_sdk.models.Attachment
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.Currency
import de.torralix.fleetbutler_sdk.models.EnumAttachmentKind
import de.torralix.fleetbutler_sdk.models.EnumFuelType
import de.torralix.fleetbutler_sdk.models.EnumInsuranceKind
import de.torralix.fleetbutler_sdk.models.EnumRfidSlotKind
import de.torralix.fleetbutler_sdk.models.EnumVehicleType
import de.torralix.fleetbutler_sdk.models.IBookingInsuranceModel
import de.torralix.fleetbutler_sdk.models.Insurance
import de.torralix.fleetbutler_sdk.models.RfidSlot

/**
 * Vehicle kinds, the cards on board and the documents and insurances a vehicle comes with.
 */
object CarHelper {

    @JvmStatic fun isCar(type: EnumVehicleType?) = type == EnumVehicleType.CAR
    @JvmStatic fun isBike(type: EnumVehicleType?) = type == EnumVehicleType.BIKE
    @JvmStatic fun isScooter(type: EnumVehicleType?) = type == EnumVehicleType.SCOOTER
    @JvmStatic fun isKickScooter(type: EnumVehicleType?) = type == EnumVehicleType.KICKSCOOTER

    @JvmStatic
    fun isElectricBike(car: Car?) = car != null && isBike(car.vehicleType) && car.fuelType == EnumFuelType.ELECTRIC

    /**
     * A vehicle handed over without any box or lock. The SDK's Car carries no hardware data (only a
     * booking's device data does), so no car counts as one.
     */
    @JvmStatic
    fun isNoHardware(car: Car?) = false

    /** The cards in the vehicle's slots, empty slots left out. */
    @JvmStatic
    fun getAllCards(car: Car?): List<RfidSlot> =
        listOfNotNull(car?.rfidSlot1, car?.rfidSlot2).filter { it.kind != null && it.kind != EnumRfidSlotKind.NO_CARD }

    /** The cards that pay for the vehicle's energy: charging cards for electric ones, fuel cards otherwise. */
    @JvmStatic
    fun getFuelCards(car: Car?): List<RfidSlot> {
        val kind = if (car?.fuelType == EnumFuelType.ELECTRIC) EnumRfidSlotKind.CHARGING_CARD else EnumRfidSlotKind.FUEL_CARD
        return getAllCards(car).filter { it.kind == kind }
    }

    @JvmStatic
    fun getPenaltiesAttachment(context: Context?, car: Car?): Attachment? =
        car?.legalDocuments?.firstOrNull { it.kind == EnumAttachmentKind.PENALTIES && it.url != null }

    /** The legal documents followed by the insurance conditions of each insurance. */
    @JvmStatic
    fun getAttachmentsList(context: Context?, legalDocuments: List<Attachment>?, insurances: List<Insurance>?): ArrayList<Attachment> {
        val attachments = ArrayList<Attachment>(legalDocuments.orEmpty())
        insurances?.mapNotNullTo(attachments) { insurance -> insurance.attachment?.takeIf { it.url != null } }
        return attachments
    }

    /** Sorted by coverage, then by deductible; null when there are none. */
    @JvmStatic
    fun getSortedInsurancesList(context: Context?, insurances: List<Insurance>?): ArrayList<ComparableInsurance>? {
        if (insurances.isNullOrEmpty()) return null
        return insurances.map { ComparableInsurance(it) }.sortedWith(naturalOrder()).toCollection(ArrayList())
    }

    /**
     * An insurance ordered from the least to the most coverage (the order of EnumInsuranceKind),
     * the lower deductible first among equal kinds.
     */
    class ComparableInsurance(private val insurance: Insurance) : IBookingInsuranceModel, Comparable<ComparableInsurance> {

        val kind: EnumInsuranceKind? get() = insurance.kind
        val deductibleValue: Currency? get() = insurance.deductibleValue
        val attachment: Attachment? get() = insurance.attachment

        override fun compareTo(other: ComparableInsurance): Int =
            compareValuesBy(this, other, { it.kind }, { it.deductibleValue?.cents })

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = insurance.writeToParcel(dest, flags)

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ComparableInsurance> {
                override fun createFromParcel(source: Parcel) = ComparableInsurance(Insurance.CREATOR.createFromParcel(source))
                override fun newArray(size: Int) = arrayOfNulls<ComparableInsurance>(size)
            }
        }
    }
}
