/*
 * The adapter holds every displayed value and calls back through CarpoolOptionsListener on row
 * taps. This activity opens the matching picker, writes the choice into the adapter and redraws.
 * The weekday flags stay here in mSelectedDays and are turned into the adapter's text after each
 * change. On save, the adapter's values and those flags fill a create or an update builder,
 * depending on whether mCarpool has an id, and only a successful server reply closes the screen.
 */
package de.torralix.fleetbutler.activities

import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.CarpoolOptionsAdapter
import de.torralix.fleetbutler.adapter.CarpoolOptionsAdapter.EnumCarpoolOptionsRowTypes
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.LocationManagerHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Carpool
import de.torralix.fleetbutler_sdk.models.CarpoolDays
import de.torralix.fleetbutler_sdk.models.EnumCarpoolDirection
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

/**
 * The options of a carpool the user drives: direction, home address, weekdays, time and free
 * seats. Opened with a carpool it shows that carpool's options (edit mode, direction fixed);
 * without one it starts empty (create mode). Saving sends the options and closes with RESULT_OK;
 * deleting closes with result 5, which closes the details screen too. Both screens reload on resume.
 */
class CarpoolOptionsActivity : IndividualActivity(), CarpoolOptionsAdapter.CarpoolOptionsListener {

    /**
     * Set in onCreate; the launcher callback and the listener methods read it, and those only run
     * after onCreate.
     */
    private lateinit var mAdapter: CarpoolOptionsAdapter
    /**
     * Null in create mode; its id chooses create or update on save and lets delete do anything at
     * all.
     */
    private var mCarpool: Carpool? = null
    /** Weekdays Monday first, as the carpool's days are. */
    private val mSelectedDays = BooleanArray(7)

    /**
     * Registered as a field initialiser because result launchers must be registered before the
     * activity is started; it receives the place picked from the picker opened in
     * onSelectHomeAddressClicked.
     */
    private val mLocationSearchActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) {
            val place = Autocomplete.getPlaceFromIntent(data)
            // The formatted address is preferred and the place name is the fallback; only this
            // text is kept, and save sends it as the home address.
            mAdapter.mSelectedHomeAddress = place.address ?: place.name
            // All rows are rebound so the address row shows the new text.
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carpool_options)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val carpool = intent.getParcelableExtra<Carpool>(CarpoolDetailsActivity.ARGUMENT_CARPOOL)
        mCarpool = carpool
        // Create mode defaults to the to-work row order; the direction that save sends is read
        // from the adapter, which is only set here in edit mode.
        val direction = carpool?.direction ?: EnumCarpoolDirection.TO_WORK_TRIP
        mAdapter = CarpoolOptionsAdapter(if (direction == EnumCarpoolDirection.RETURN_TRIP) returnDirectionRowsList else toWorkDirectionRowsList, this)
        if (carpool != null) {
            mAdapter.mIsInEditMode = true
            // The + operator builds a new list, so the shared companion list stays without the
            // delete row; only edit mode offers deleting.
            mAdapter.mEntries = mAdapter.mEntries + EnumCarpoolOptionsRowTypes.DELETE_CARPOOL_ROW
            mAdapter.mCarpoolDirection = direction
            // Only an explicit false turns search off; null counts as activated.
            mAdapter.mSearchIsActivated = carpool.searchActivated != false
            // The home end of the trip: the destination when returning, the origin when going to
            // work.
            val home = if (direction == EnumCarpoolDirection.RETURN_TRIP) carpool.destinationAddress else carpool.originAddress
            mAdapter.mSelectedHomeAddress = home?.address ?: home?.name
            val days = carpool.days
            // Monday to Sunday fill indexes 0 to 6; a null day or a null days object leaves that
            // flag false. Example: monday and friday true give [T,F,F,F,T,F,F], shown as "Mon,
            // Fri" in an English locale.
            listOf(days?.monday, days?.tuesday, days?.wednesday, days?.thursday, days?.friday, days?.saturday, days?.sunday)
                .forEachIndexed { index, isSet -> mSelectedDays[index] = isSet == true }
            mAdapter.mSelectedWeekdays = selectedWeekdaysText()
            // To work the arrival counts, back home the departure.
            val time = if (direction == EnumCarpoolDirection.TO_WORK_TRIP) carpool.tripSample?.arrivalTime else carpool.tripSample?.departureTime
            // Shown as zero-padded 24-hour text, e.g. 7:05 becomes "07:05"; with no trip sample
            // the row stays unset.
            time?.let { mAdapter.mSelectedTime = timeText(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }
            // Kept as text so the seat dialog can find it with indexOf among "1" to "8".
            mAdapter.mSelectedNumberOfSeats = carpool.totalSeats?.toString()
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter
        // The decoration takes the adapter as its source of sticky headers, so the adapter must
        // also serve as that header adapter.
        recyclerView.addItemDecoration(StickyRecyclerHeadersDecoration(mAdapter))
    }

    override fun onSearchActivationSwitchChanged(isChecked: Boolean) {
        // No redraw: the switch already shows its own state, and the value is only read on save.
        mAdapter.mSearchIsActivated = isChecked
    }

    override fun onSelectHomeAddressClicked() {
        LocationManagerHelper.showLocationPicker(this, mLocationSearchActivityResultLauncher)
    }

    override fun onScheduleSelectionCLicked() {
        val now = Calendar.getInstance()
        // The picker starts at the current time, not at the time already chosen, and uses a
        // 24-hour clock.
        TimePickerDialog(this, { _, hourOfDay, minute ->
            mAdapter.mSelectedTime = timeText(hourOfDay, minute)
            mAdapter.notifyDataSetChanged()
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
    }

    override fun onWeekdaysSelectionClicked() {
        // The dialog edits a copy, so cancelling or dismissing leaves the stored days unchanged;
        // only OK copies the choice back.
        val checkedDays = mSelectedDays.copyOf()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.carpool_options_weekdays_selection_title)
            .setMultiChoiceItems(weekdayNames(false), checkedDays) { _, which, isChecked -> checkedDays[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                checkedDays.copyInto(mSelectedDays)
                mAdapter.mSelectedWeekdays = selectedWeekdaysText()
                mAdapter.notifyDataSetChanged()
            }
            .show()
    }

    override fun onNumberOfSeatsClicked() {
        // The choices are "1" to "8".
        val seats = (1..MAX_SEATS).map { it.toString() }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.carpool_options_seats_number_title)
            .setSingleChoiceItems(seats, seats.indexOf(mAdapter.mSelectedNumberOfSeats)) { dialog, which ->
                mAdapter.mSelectedNumberOfSeats = seats[which]
                mAdapter.notifyDataSetChanged()
                // Picking an item closes the dialog at once; there is no OK button.
                dialog.dismiss()
            }
            .show()
    }

    override fun onDeleteCarpoolClicked() {
        // Without an id nothing happens; in create mode the delete row is not offered anyway.
        val carpoolId = mCarpool?.id?.toString() ?: return
        MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
            .setTitle(R.string.carpool_options_delete_carpool_button_title)
            .setPositiveButton(R.string.common_delete) { _, _ ->
                Api.getInstance().deleteCarpool(this, carpoolId, object : BasicCallback<Void>(this) {
                    override fun success(result: Void?) {
                        super.success(result)
                        // A code other than RESULT_OK, so the caller can tell a deletion from a
                        // save.
                        setResult(5)
                        overridePendingTransitionAndFinish()
                    }
                })
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.carpool_options, menu)
        return true
    }

    /** Sends what the rows show; the server names what is missing. The direction is fixed once created. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item, such as home, goes to the default handling.
        if (item.itemId != R.id.save) return super.onOptionsItemSelected(item)
        // Indexes 0 to 6 map back to Monday to Sunday, matching how onCreate filled mSelectedDays.
        val days = CarpoolDays().apply {
            monday = mSelectedDays[0]; tuesday = mSelectedDays[1]; wednesday = mSelectedDays[2]; thursday = mSelectedDays[3]
            friday = mSelectedDays[4]; saturday = mSelectedDays[5]; sunday = mSelectedDays[6]
        }
        val carpoolId = mCarpool?.id?.toString()
        // The create builder is always made and gets the direction; the update builder is given
        // none.
        val create = Api.ParamsForCreateCarpoolBuilder().setDirection(mAdapter.mCarpoolDirection)
        val params = if (carpoolId == null) create else Api.ParamsForUpdateCarpoolBuilder()
        // The same setter chain fills whichever builder was picked; in create mode that is the
        // object already holding the direction.
        params.setHomeAddress(mAdapter.mSelectedHomeAddress).setDays(days).setTime(mAdapter.mSelectedTime)
            .setTotalSeats(mAdapter.mSelectedNumberOfSeats?.toInt()).setSearchActivated(mAdapter.mSearchIsActivated)
        val callback = object : BasicCallback<Carpool>(this) {
            override fun success(result: Carpool) {
                super.success(result)
                setResult(RESULT_OK)
                overridePendingTransitionAndFinish()
            }
        }
        if (carpoolId == null) Api.getInstance().createCarpool(this, create, callback)
        else Api.getInstance().updateCarpool(this, carpoolId, params, callback)
        // The item counts as handled at once; the screen closes later, only on success.
        return true
    }

    /** Monday first; short names for the row, full ones for the dialog. */
    private fun weekdayNames(short: Boolean): Array<String> {
        val symbols = DateFormatSymbols.getInstance(Locale.getDefault())
        val names = if (short) symbols.shortWeekdays else symbols.weekdays
        // The platform arrays put Sunday at index 1 and leave index 0 empty, so (it + 1) % 7 + 1
        // shifts to Monday first: it = 0 gives 2 (Monday), it = 5 gives 7 (Saturday), it = 6 gives
        // 1 (Sunday).
        return (0 until 7).map { names[(it + 1) % 7 + 1] }.toTypedArray()
    }

    /**
     * Empty text when no day is selected.
     */
    private fun selectedWeekdaysText(): String =
        weekdayNames(true).filterIndexed { index, _ -> mSelectedDays[index] }.joinToString(", ")

    private fun timeText(hourOfDay: Int, minute: Int) = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "carpool_options")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    companion object {
        /**
         * Upper bound of the seat choices offered.
         */
        private const val MAX_SEATS = 8

        /**
         * Going to work, the home address row comes before the work address row.
         */
        val toWorkDirectionRowsList = listOf(
            EnumCarpoolOptionsRowTypes.SEARCH_ACTIVATION_ROW,
            EnumCarpoolOptionsRowTypes.OUTWARD_JOURNEY_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.RETURN_JOURNEY_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.HOME_ADDRESS_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.WORK_ADDRESS_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.WEEKDAYS_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.TIME_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.NUMBER_OF_SEATS_ENTRY_ROW
        )

        /** Back home the stops come the other way round. */
        val returnDirectionRowsList = listOf(
            EnumCarpoolOptionsRowTypes.SEARCH_ACTIVATION_ROW,
            EnumCarpoolOptionsRowTypes.OUTWARD_JOURNEY_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.RETURN_JOURNEY_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.WORK_ADDRESS_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.HOME_ADDRESS_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.WEEKDAYS_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.TIME_SELECTION_ROW,
            EnumCarpoolOptionsRowTypes.NUMBER_OF_SEATS_ENTRY_ROW
        )
    }
}
