/*
 * Collects a carpool join request (a free-text message, a choice between recurring and one-time
 * trips, and an arrival date for one-time trips) and sends it through the SDK's Api singleton. The
 * carpool id and pickup place go into the arguments bundle in newInstance and are read back in
 * onCreate. onCreateView binds the views and wires the listeners. The two trip-type handlers slide
 * a highlight frame between the labels and show or hide the date frame. They share
 * mIsHighlightOnOnetimeTrip with sendJoinRequest, which attaches the trip date only when that flag
 * is set.
 */
package de.torralix.fleetbutler.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.libraries.places.api.model.Place
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.CarpoolJoinRequestActivity
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import java.util.Calendar

class CarpoolJoinRequestFragment : Fragment() {
    private var mCarpoolId: String? = null
    private var mPickupLocation: Place? = null
    private lateinit var mJoinRequestText: EditText
    private lateinit var mSendRequestButton: Button
    private lateinit var mSelectArrivalDateLayout: View
    private lateinit var mSelectedArrivalDateValue: TextView
    private lateinit var mRecurringTripsText: TextView
    private lateinit var mOnetimeTripText: TextView
    private lateinit var mHighlightFrame: View
    /**
     * Left margin of the highlight frame, read once from its layout params and used to compute how
     * far the frame slides.
     */
    private var mHighlightFrameMargin: Int = 0
    /**
     * False means recurring trips is selected. The toggle handlers, the fade-out callback and
     * sendJoinRequest all read it.
     */
    private var mIsHighlightOnOnetimeTrip: Boolean = false
    /**
     * Starts at the current date and time. It is shown when the view is created and replaced by
     * onDateSet.
     */
    private var mSelectedArrivalDate: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments both fields stay null, so sendJoinRequest later does nothing.
        if (arguments == null) {
            return
        }

        mCarpoolId = arguments?.getString(ARGUMENT_CARPOOL_ID)
        mPickupLocation = arguments?.getParcelable(ARGUMENT_PICKUP_LOCATION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_carpool_join_request, container, false)

        mSendRequestButton = view.findViewById(R.id.join_request_action)
        mJoinRequestText = view.findViewById<EditText>(R.id.join_request_text).apply { requestFocus() }
        mSelectArrivalDateLayout = view.findViewById(R.id.arrival_date_frame)
        mSelectedArrivalDateValue = view.findViewById(R.id.arrival_date_value)
        mSelectedArrivalDateValue.text = PrintHelper.getDateString(mSelectedArrivalDate)
        mRecurringTripsText = view.findViewById(R.id.recurring_trips_type)
        mOnetimeTripText = view.findViewById(R.id.onetime_trip_type)
        mHighlightFrame = view.findViewById(R.id.highlight)

        // The cast assumes the highlight's parent layout supplies margin params; otherwise it
        // throws ClassCastException.
        val layoutParams = mHighlightFrame.layoutParams as ViewGroup.MarginLayoutParams
        mHighlightFrameMargin = layoutParams.leftMargin

        mRecurringTripsText.setOnClickListener { selectRecurringTrips() }
        mOnetimeTripText.setOnClickListener { selectOnetimeTrip() }

        mSendRequestButton.setOnClickListener { sendJoinRequest(it) }
        // The message starts empty, so the button starts disabled until the text watcher sees
        // input.
        enableSendRequestButton(false)
        mJoinRequestText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any non-empty text enables sending, including whitespace only; clearing the
                // field disables it again.
                if ((s?.length ?: 0) > 0) {
                    enableSendRequestButton(true)
                } else {
                    enableSendRequestButton(false)
                }
            }
        })

        mSelectArrivalDateLayout.setOnClickListener { showDateSelector() }

        return view
    }

    private fun selectRecurringTrips() {
        if (mIsHighlightOnOnetimeTrip) {
            mIsHighlightOnOnetimeTrip = false

            // The frame slides one frame width plus the margin on both sides. For example, a width
            // of 200 and a margin of 8 give 216, animated back to 0 here.
            val translation = mHighlightFrame.width.toFloat() + (mHighlightFrameMargin * 2)

            ViewAnimator.animate(mHighlightFrame)
                    .translationX(translation, 0f)
                    .duration(300)
                    .andAnimate(mOnetimeTripText)
                    .alpha(1f, 0.7f)
                    .duration(300)
                    .andAnimate(mRecurringTripsText)
                    .alpha(0.7f, 1f)
                    .duration(300)
                    .accelerate()
                    .start()

            ViewAnimator.animate(mSelectArrivalDateLayout)
                    .alpha(1f, 0f)
                    .duration(300)
                    .onStop { if (!mIsHighlightOnOnetimeTrip) mSelectArrivalDateLayout.visibility = View.GONE }
                    .start()
        }
    }

    private fun selectOnetimeTrip() {
        if (!mIsHighlightOnOnetimeTrip) {
            mIsHighlightOnOnetimeTrip = true

            val translation = mHighlightFrame.width.toFloat() + (mHighlightFrameMargin * 2)

            ViewAnimator.animate(mHighlightFrame)
                    .translationX(0f, translation)
                    .duration(300)
                    .andAnimate(mRecurringTripsText)
                    .alpha(1f, 0.7f)
                    .duration(300)
                    .andAnimate(mOnetimeTripText)
                    .alpha(0.7f, 1f)
                    .duration(300)
                    .accelerate()
                    .start()

            // Must be made visible before fading in, because selectRecurringTrips leaves it GONE.
            mSelectArrivalDateLayout.visibility = View.VISIBLE
            ViewAnimator.animate(mSelectArrivalDateLayout)
                    .alpha(0f, 1f)
                    .duration(300)
                    .start()
        }
    }

    private fun showDateSelector() {
        activity?.let { activity ->
            if (activity.isFinishing) return

            // The dialog opens on the currently selected date.
            val date = mSelectedArrivalDate ?: Calendar.getInstance()
            DatePickerDialog(
                    activity,
                    R.style.DatePickerDialog,
                    { _, year, month, dayOfMonth -> onDateSet(year, month, dayOfMonth) },
                    date.get(Calendar.YEAR),
                    date.get(Calendar.MONTH),
                    date.get(Calendar.DAY_OF_MONTH))
                    .show()
        }
    }

    private fun onDateSet(selectedYear: Int, selectedMonth: Int, selectedDayOfMonth: Int) {
        // A fresh Calendar keeps the current time of day and only replaces the date. The month
        // arrives zero-based from DatePickerDialog, which matches Calendar.MONTH.
        mSelectedArrivalDate = Calendar.getInstance().apply {
            set(Calendar.YEAR, selectedYear)
            set(Calendar.MONTH, selectedMonth)
            set(Calendar.DAY_OF_MONTH, selectedDayOfMonth)
        }
        mSelectedArrivalDateValue.text = PrintHelper.getDateString(mSelectedArrivalDate)
    }

    private fun enableSendRequestButton(isEnabled: Boolean) {
        // When the fragment has no context, neither the tint nor the enabled state changes.
        context?.let {
            ViewCompat.setBackgroundTintList(
                    mSendRequestButton,
                    ContextCompat.getColorStateList(it, if (isEnabled) R.color.colorAccent else R.color.colorTextDisabled))
            mSendRequestButton.isEnabled = isEnabled
        }
    }

    private fun sendJoinRequest(view: View) {
        // Without a carpool id, no progress is shown and no request is sent.
        mCarpoolId?.let { carpoolId ->
            val activity = activity as? CarpoolJoinRequestActivity
            // Progress is shown only when the host is a CarpoolJoinRequestActivity. The same
            // nullable activity is handed to the callback.
            activity?.showGlobalProgress()

            val builder = Api.ParamsForRequestCarpoolAccessBuilder()
            builder.setMessage(mJoinRequestText.text.toString())

            mPickupLocation?.let {
                // Coordinates are narrowed to Float. A place without latLng yields null for both
                // values.
                builder.setLat(it.latLng?.latitude?.toFloat())
                builder.setLng(it.latLng?.longitude?.toFloat())
            }
            // The address is set even when no pickup place was given, using whatever the helper
            // returns for null.
            builder.setAddress(PrintHelper.locationStringFromPlace(mPickupLocation))

            // Recurring requests carry no trip date. One-time requests send the picked date, or
            // the creation-time default if none was picked.
            if (mIsHighlightOnOnetimeTrip) {
                builder.setTripDate(mSelectedArrivalDate)
            }

            // The response is handled by JoinRequestCallback, which gets the host activity and the
            // button's context.
            Api.getInstance().requestCarpoolAccess(view.context, carpoolId, builder, JoinRequestCallback(activity, view.context))
        }
    }

    companion object {
        const val ARGUMENT_CARPOOL_ID = "ARGUMENT_CARPOOL_ID"
        const val ARGUMENT_PICKUP_LOCATION = "ARGUMENT_PICKUP_LOCATION"

        /**
         * Both values may be null; they are stored under the same keys that onCreate reads.
         */
        fun newInstance(carpoolId: String?, pickupLocation: Place?) =
                CarpoolJoinRequestFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARGUMENT_CARPOOL_ID, carpoolId)
                        putParcelable(ARGUMENT_PICKUP_LOCATION, pickupLocation)
                    }
                }
    }
}
