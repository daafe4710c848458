package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.StationFinderActivity
import de.torralix.fleetbutler_sdk.models.Car
import de.torralix.fleetbutler_sdk.models.RfidSlot

/**
 * The cards on board (fuel or charging cards): which one to look at, and what to know when
 * refuelling with it.
 */
object OnBoardCardsHelper {

    /**
     * Lets the user pick one of several cards, then shows its information.
     */
    @JvmStatic
    fun showOnboardCardsSelectionView(activity: Activity?, cards: List<RfidSlot>, bookingId: Int?, car: Car,
                                      latestMileage: Float?, isConnected: Boolean, isRunning: Boolean) {
        if (activity == null || activity.isFinishing) return
        val names = cards.map { PrintHelper.cardName(activity, it) }.toTypedArray<CharSequence>()
        MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog)
            .setTitle(PrintHelper.getRefuelTitle(activity, car.fuelType))
            .setItems(names) { dialog, which ->
                dialog.dismiss()
                showCardInformation(activity, cards[which], bookingId, car, latestMileage, isConnected, isRunning)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Shows the fuel level and, when known, the latest mileage to note when refuelling. While the
     * booking runs, the user can look for stations to refuel or charge the vehicle at.
     */
    @JvmStatic
    fun showCardInformation(activity: Activity?, rfidSlot: RfidSlot?, bookingId: Int?, car: Car,
                            latestMileage: Float?, isConnected: Boolean, isRunning: Boolean) {
        if (activity == null || activity.isFinishing) return
        val message = StringBuilder()
        message.append(PrintHelper.getFuelStatusTitle(activity, car.fuelType)).append(": ")
            .append(PrintHelper.fuelLevel(activity, car.fuel, car.fuelType, false))
        latestMileage?.let {
            message.append("\n").append(activity.getString(R.string.onboard_card_mileage_text, PrintHelper.mileage(activity, it)))
        }

        val builder = MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog)
            .setTitle(rfidSlot?.let { PrintHelper.cardName(activity, it) } ?: PrintHelper.getRefuelTitle(activity, car.fuelType))
            .setMessage(message.toString())
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        if (isRunning && car.id != null) {
            builder.setNeutralButton(R.string.onboard_card_find_stations_button) { dialog, _ ->
                dialog.dismiss()
                val intent = Intent(activity, StationFinderActivity::class.java)
                intent.putExtra("ARGUMENT_CAR_ID", car.id)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
            }
        }
        builder.show()
    }
}
