/*
 * Shows a rounded modal that edits vehicle filters. The preselected vehicle categories and car
 * features come from the Intent and are passed to a VehicleFilterSettingsFragment. When the
 * fragment reports Apply, both chosen lists go back to the caller with RESULT_OK. The reset button
 * asks the fragment to reset its filters.
 */
package de.torralix.fleetbutler.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.VehicleFilterSettingsAdapter
import de.torralix.fleetbutler.fragments.VehicleFilterSettingsFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper

class VehicleFilterSettingsActivity : RoundEdgeModalActivity() {

    companion object {
        /**
         * The same keys are used for the incoming selections and the returned ones, so a caller
         * can pass a result straight back in next time.
         */
        @JvmField
        val ARGUMENT_VEHICLE_CATEGORIES_SELECTED = "ARGUMENT_VEHICLE_CATEGORIES_SELECTED"

        @JvmField
        val ARGUMENT_CAR_FEATURES_SELECTED = "ARGUMENT_CAR_FEATURES_SELECTED"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val titleText = getString(R.string.vehicle_filter_settings_title)
        setModalTitle(titleText)

        // Each list is null when the caller did not supply that extra, and it goes to the fragment
        // as it is.
        val vehicleCategories = intent.getParcelableArrayListExtra<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem>(ARGUMENT_VEHICLE_CATEGORIES_SELECTED)
        val carFeatures = intent.getParcelableArrayListExtra<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem>(ARGUMENT_CAR_FEATURES_SELECTED)


        val fragment = VehicleFilterSettingsFragment.newInstance(vehicleCategories, carFeatures)
        // The listener is attached before the fragment is committed, so it is in place before the
        // fragment can report Apply.
        fragment.setVehicleFilterSettingsListener(object : VehicleFilterSettingsFragment.VehicleFilterSettingsListener {
            override fun onApplyFiltersClicked(selectedVehicleCategories: ArrayList<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem>, selectedCarFeatures: ArrayList<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem>) {
                val intent = Intent()
                intent.putParcelableArrayListExtra(ARGUMENT_VEHICLE_CATEGORIES_SELECTED, selectedVehicleCategories)
                intent.putParcelableArrayListExtra(ARGUMENT_CAR_FEATURES_SELECTED, selectedCarFeatures)
                // The result is set before finishing, so the caller receives both lists with
                // RESULT_OK.
                setResult(Activity.RESULT_OK, intent)
                finishActivity()
            }
        })

        supportFragmentManager.beginTransaction()
                .replace(R.id.container_frame, fragment).commit()


        val resetText = getString(R.string.common_reset)

        // Resets only the fragment's state. Nothing is returned until Apply is pressed.
        setSecondaryButton(resetText) {
            fragment.resetFilters()
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "vehicle_filter_settings")
    }
}
