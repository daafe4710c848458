/*
 * Modal screen that confirms starting the booking passed in the intent, optionally collecting the
 * current mileage. Without a booking it cancels at once; otherwise it sets up the vehicle image,
 * hint, description and mileage input. The action button stays disabled until mileage text exists
 * or no mileage is required. Tapping the button returns RESULT_OK, with the mileage as a Float
 * extra when one was entered, while the close view returns RESULT_CANCELED.
 */
package de.torralix.fleetbutler.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.BookingHelper
import de.torralix.fleetbutler.helper.CustomGraphicsProvider
import de.torralix.fleetbutler.helper.KeyboardHelper
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.EnumNoHardwareDriverMileageReportPurpose

class StartBookingActivity : ModalActivity() {

    private var mBooking: Booking? = null
    private var mAction: Button? = null
    private var mCurrentMileage: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_booking)

        // get from intent
        mBooking = this.intent.getParcelableExtra(ARGUMENT_BOOKING)
        // Without a booking the caller gets RESULT_CANCELED and no views are wired, and returning
        // keeps the rest of onCreate from running.
        if (mBooking == null) {
            setResult(Activity.RESULT_CANCELED)
            this.finishActivity()
            return
        }

        // get view elements
        mAction = findViewById(R.id.action_button)

        val startImage: ImageView = findViewById(R.id.start_image)
        startImage.setImageResource(
            CustomGraphicsProvider.vehicleSoloImage(
                mBooking?.car?.vehicleType
            )
        )

        mCurrentMileage = findViewById(R.id.current_mileage_input)
        // The listener is registered before the mileage is prefilled below, so that setText fires
        // onTextChanged and a stored mileage enables the button; clearing the field disables it
        // again.
        mCurrentMileage?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                enableActionButton((s?.length ?: 0) > 0)
            }
        })

        val hint: TextView = findViewById(R.id.hint)
        // The hint is shown only when a report purpose exists; a purpose other than PRICING or
        // DRIVERS_LOG leaves it visible with whatever text it already has.
        if (mBooking?.deviceData?.noHardware?.driverMileageReportPurpose != null) {
            hint.visibility = View.VISIBLE

            if (mBooking!!.deviceData!!.noHardware!!.driverMileageReportPurpose == EnumNoHardwareDriverMileageReportPurpose.PRICING) {
                hint.text =
                    getString(R.string.start_booking_enter_current_mileage_pricing_info_text)
            } else if (mBooking!!.deviceData!!.noHardware!!.driverMileageReportPurpose == EnumNoHardwareDriverMileageReportPurpose.DRIVERS_LOG) {
                hint.text =
                    getString(R.string.start_booking_enter_current_mileage_drivers_log_info_text)
            }
        }

        val description: TextView = findViewById(R.id.description)
        if (BookingHelper.isAskingMileageRequired(mBooking)) {
            // use existing mileage as start mileage
            if (mBooking?.carState?.mileage != null) {
                mCurrentMileage?.setText(mBooking!!.carState!!.mileage.toString())
            }
            mCurrentMileage?.visibility = View.VISIBLE
            description.text = getString(R.string.start_booking_enter_current_mileage_text)
        } else {
            // no mileage is asked for, so the action is available right away
            enableActionButton(true)
            mCurrentMileage?.visibility = View.GONE
            description.text = getString(R.string.start_booking_start_no_hardware_hint_text)
        }

        mAction?.setOnClickListener {
            removeFocus()

            val data = Intent()
            // An empty field adds no extra, so callers must treat ARGUMENT_MILEAGE as optional;
            // text such as "12345" is parsed to 12345.0f.
            if (mCurrentMileage?.text?.isNotEmpty() == true) {
                data.putExtra(
                    ARGUMENT_MILEAGE,
                    mCurrentMileage!!.text.toString().toFloat()
                )
            }
            setResult(RESULT_OK, data)
            this.finishActivity()
        }

        val close: View = findViewById(R.id.close)
        close.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            this.finishActivity()
        }
    }

    /**
     * Enabled state and colours change together: colorPrimary background with colorTextDark text
     * when enabled, and seventyFiveAlphaWhite background with colorLightGray text when disabled.
     */
    private fun enableActionButton(isEnabled: Boolean) {
        mAction?.isEnabled = isEnabled
        mAction?.setBackgroundColor(
            ContextCompat.getColor(
                this, if (isEnabled)
                    R.color.colorPrimary else R.color.seventyFiveAlphaWhite
            )
        )
        mAction?.setTextColor(
            ContextCompat.getColor(
                this, if (isEnabled)
                    R.color.colorTextDark else R.color.colorLightGray
            )
        )
    }

    /**
     * Moving focus to the title view takes it off the mileage input before the keyboard is hidden
     * for that input.
     */
    private fun removeFocus() {
        // remove focus and keyboard
        val container: View = findViewById(R.id.title)
        container.requestFocus()
        KeyboardHelper.hideKeyboard(this, mCurrentMileage)
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "start_booking")
    }

    /**
     * Every exit path in this activity goes through here, so finishing is always paired with the
     * exit transition.
     */
    private fun finishActivity() {
        this.finish()
        this.overridePendingTransitionExit()
    }

    /**
     * Intent extra keys: ARGUMENT_BOOKING carries the parcelable Booking in, and ARGUMENT_MILEAGE
     * carries the entered mileage back as a Float.
     */
    companion object {
        const val ARGUMENT_BOOKING = "ARGUMENT_BOOKING"
        const val ARGUMENT_MILEAGE = "ARGUMENT_MILEAGE"
    }
}
