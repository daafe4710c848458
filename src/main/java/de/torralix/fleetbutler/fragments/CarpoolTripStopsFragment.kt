/*
 * Shows one carpool trip's state label, its list of stops and one action button that cancels or
 * restores either the whole trip or the user's participation in it. newInstance packs the carpool
 * and trip into the fragment arguments, onCreate reads them back into the cached fields, and
 * onCreateView binds the views before calling updateUI to draw everything. The button opens a
 * confirmation dialog, and its positive choice calls updateTrip. updateTrip sends the change
 * through Api and, on success, passes the returned trip back to updateUI, so the screen and the
 * button's meaning follow the server's answer. Subtitle and progress calls only happen when the
 * host is a CarpoolTripStopsActivity; any other host skips them.
 */
package de.torralix.fleetbutler.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.CarpoolTripStopsActivity
import de.torralix.fleetbutler.adapter.CarpoolTripStopsAdapter
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.CarPoolHelper
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Carpool
import de.torralix.fleetbutler_sdk.models.CarpoolTrip
import de.torralix.fleetbutler_sdk.models.EnumCarpoolTripParticipation
import de.torralix.fleetbutler_sdk.models.EnumCarpoolTripState
import de.torralix.fleetbutler_sdk.models.EnumCarpoolUserRole

/**
 * Fragment for the Stops of a carpool trip.
 */
class CarpoolTripStopsFragment: Fragment() {
    /**
     * Cached model state. updateUI only overwrites these with non-null values, so passing null
     * there keeps the previous carpool or trip.
     */
    private var mCarpool: Carpool? = null
    private var mCarpoolTrip: CarpoolTrip? = null

    /**
     * Views bound in onCreateView. They stay null before that, so the ?. calls on them do nothing
     * in that case.
     */
    private var mCarpoolTripState: TextView? = null
    private var mCarpoolTripStops: RecyclerView? = null
    private var mTripAction: Button? = null

    companion object {
        private const val ARGUMENT_CARPOOL = "ARGUMENT_CARPOOL"
        private const val ARGUMENT_CARPOOL_TRIP = "ARGUMENT_CARPOOL_TRIP"

        /**
         * Both values go into the arguments Bundle rather than a constructor, because fragment
         * arguments survive when the system recreates the fragment. Either value may be null.
         */
        fun newInstance(carpool: Carpool?, carpoolTrip: CarpoolTrip?): CarpoolTripStopsFragment {
            val fragment = CarpoolTripStopsFragment()

            /* Populate the arguments */
            val args = Bundle()
            args.putParcelable(ARGUMENT_CARPOOL, carpool)
            args.putParcelable(ARGUMENT_CARPOOL_TRIP, carpoolTrip)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fragment created without arguments keeps both fields null, and the first render then
        // works with no carpool and no trip.
        arguments ?: return

        mCarpool = arguments?.getParcelable(ARGUMENT_CARPOOL)
        mCarpoolTrip = arguments?.getParcelable(ARGUMENT_CARPOOL_TRIP)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_carpool_trip_stops, container, false)

        mCarpoolTripState = view.findViewById(R.id.carpool_trip_state)
        mCarpoolTripStops = view.findViewById(R.id.trip_stops_recycler_view)
        mTripAction = view.findViewById(R.id.trip_action)

        // This is the first render. Later renders come only from a successful updateTrip response.
        updateUI(mCarpool, mCarpoolTrip)

        return view
    }

    /**
     * Merges non-null inputs into the cached fields, then redraws the state label, subtitle, stops
     * list and action button. It is safe to call repeatedly because the RecyclerView setup runs
     * only once.
     */
    private fun updateUI(carpool: Carpool?, carpoolTrip: CarpoolTrip?) {
        val context = context ?: return

        if (carpool != null) {
            mCarpool = carpool
        }

        if (carpoolTrip != null) {
            mCarpoolTrip = carpoolTrip
        }

        // The label is red only when the whole trip is CANCELLED and green otherwise, unless the
        // override below applies.
        mCarpoolTripState?.text = PrintHelper.carpoolTripState(context, mCarpoolTrip?.state)
            ?: "-"
        mCarpoolTripState?.setTextColor(
            ContextCompat.getColor(
                context, (if (mCarpoolTrip?.state == EnumCarpoolTripState.CANCELLED) {
                    R.color.colorRed
                } else {
                    R.color.colorGreen
                })
            )
        )
        // A non-driver who withdrew from a trip that is still active sees the
        // participation-cancelled text in red instead of the trip state. For example, a PLANNED
        // trip with participation CANCELLED shows red text for a MEMBER, but the green state text
        // for a DRIVER.
        if (mCarpoolTrip?.state != EnumCarpoolTripState.CANCELLED &&
            mCarpoolTrip?.userParticipation == EnumCarpoolTripParticipation.CANCELLED
        ) {
            if (mCarpool?.userRole != EnumCarpoolUserRole.DRIVER) {
                mCarpoolTripState?.text = context.getString(
                    R.string.carpool_trip_participation_cancelled
                )
                mCarpoolTripState?.setTextColor(
                    ContextCompat.getColor(context, R.color.colorRed)
                )
            }
        }

        (activity as? CarpoolTripStopsActivity)?.setModalSubtitle(
            PrintHelper.getDateTimeString(carpoolTrip?.departureTime) ?: "-",
            !CarPoolHelper.isUserCancelledTrip(carpoolTrip?.cancelledUserIds)
        )

        // True when the current user appears in cancelledUserIds. It drives the adapter flag, the
        // button label and colour, and which dialog opens. The click listener below captures this
        // value, and each render replaces that listener.
        val tripCancelledByUser = CarPoolHelper.isUserCancelledTrip(
            mCarpoolTrip?.cancelledUserIds
        )

        /* Reuse the existing adapter of the RecyclerView */
        var customAdapter: CarpoolTripStopsAdapter? =
            mCarpoolTripStops?.adapter as? CarpoolTripStopsAdapter

        /* If it is null, then set up the RecyclerView */
        if (customAdapter == null) {
            // Reached only on the first render, because the adapter is attached here and later
            // calls reuse it. This keeps the divider decoration from being added more than once.
            mCarpoolTripStops?.itemAnimator = DefaultItemAnimator()

            val linearLayoutManager = LinearLayoutManager(context)
            mCarpoolTripStops?.addItemDecoration(
                DividerItemDecoration(
                    context, linearLayoutManager.orientation
                )
            )
            mCarpoolTripStops?.layoutManager = linearLayoutManager

            // The direction is read only when the adapter is created. Later renders do not pass a
            // changed carpool direction to the existing adapter.
            customAdapter = CarpoolTripStopsAdapter(mCarpool?.direction)
            mCarpoolTripStops?.adapter = customAdapter

            // Tapping a stop starts navigation to its coordinates. Stops missing either lat or lng
            // are ignored.
            customAdapter.setOnItemClickListener { _, stop ->
                val latitude: Double? = stop?.location?.lat?.toDouble()
                val longitude: Double? = stop?.location?.lng?.toDouble()

                if (latitude != null && longitude != null) {
                    MapHelper.navigateWithGoogleMaps(
                        activity as Activity?,
                        LatLng(latitude, longitude), false
                    )
                }
            }
        }
        // Stops are shown as cancelled when either the user withdrew or the whole trip is
        // cancelled. The flag and entries are set before reload so the reload sees both.
        customAdapter.mIsTripCancelled =
            tripCancelledByUser || mCarpoolTrip?.state == EnumCarpoolTripState.CANCELLED
        customAdapter.entries = mCarpoolTrip?.stops
        customAdapter.reload(context, false)

        // When the user has cancelled, the button offers "withdraw cancellation" in the accent
        // colour; otherwise it offers "cancel trip" in red.
        mTripAction?.text = context.getString(
            if (tripCancelledByUser) {
                R.string.carpool_trip_stops_withdraw_cancellation_button_title
            } else {
                R.string.carpool_trip_stops_cancel_trip_button_title
            })
        mTripAction?.setTextColor(
            ContextCompat.getColor(
                context, if (tripCancelledByUser) {
                    R.color.colorAccent
                } else {
                    R.color.colorRed
                }
            )
        )
        // Every action needs confirmation. The positive button restores (updateTrip(false)) or
        // cancels (updateTrip(true)), and the negative button only closes the dialog.
        mTripAction?.setOnClickListener {
            if (tripCancelledByUser) {
                MaterialAlertDialogBuilder(context, R.style.WhiteLabelAlertDialog)
                    .setTitle(
                        getString(R.string.carpool_trip_stops_withdraw_cancellation_trip_agreement_title)
                    )
                    .setMessage(
                        getString(R.string.carpool_trip_stops_withdraw_cancellation_trip_agreement_message)
                    )
                    .setPositiveButton(
                        getString(R.string.carpool_trip_stops_withdraw_cancellation_trip_agreement_positive_button)
                    ) { _, _ -> updateTrip(false) }
                    .setNegativeButton(
                        getString(R.string.carpool_trip_stops_withdraw_cancellation_trip_agreement_negative_button)
                    ) { dialog, _ -> dialog.cancel() }
                    .show()
            } else {
                MaterialAlertDialogBuilder(context, R.style.WhiteLabelAlertDialog)
                    .setTitle(
                        getString(R.string.carpool_trip_stops_cancel_trip_agreement_title)
                    )
                    .setMessage(
                        getString(R.string.carpool_trip_stops_cancel_trip_agreement_message)
                    )
                    .setPositiveButton(
                        getString(R.string.carpool_trip_stops_cancel_trip_agreement_positive_button)
                    ) { _, _ -> updateTrip(true) }
                    .setNegativeButton(
                        getString(R.string.carpool_trip_stops_cancel_trip_agreement_negative_button)
                    ) { dialog, _ -> dialog.cancel() }
                    .show()
            }
        }
    }

    /**
     * Builds the request according to the user's role. A driver sets the trip state to CANCELLED
     * or PLANNED. A member sets participate to the inverse of shouldCancel, so true becomes
     * participate=false. For any other role the request is still sent with neither field set.
     */
    private fun updateTrip(shouldCancel: Boolean) {
        val carpoolId: String? = mCarpool?.id?.toString()
        val tripId: String? = mCarpoolTrip?.id?.toString()
        val context: Context? = context

        // Leaves without showing progress or calling the API when the fragment is detached or
        // either id is missing.
        if (context == null || carpoolId == null || tripId == null) {
            return
        }

        val parentActivity: CarpoolTripStopsActivity? = activity as? CarpoolTripStopsActivity

        // The progress indicator appears before the request and is dismissed in finished below.
        parentActivity?.showGlobalProgress()

        val params = Api.ParamsForUpdateCarpoolTripBuilder()
        if (mCarpool?.userRole == EnumCarpoolUserRole.DRIVER) {
            /* The driver wants to cancel or restore a trip */
            params.setState(
                if (shouldCancel) EnumCarpoolTripState.CANCELLED
                else EnumCarpoolTripState.PLANNED
            )
        } else if (mCarpool?.userRole == EnumCarpoolUserRole.MEMBER) {
            /* The member wants to cancel or restore their participation */
            params.setParticipate(!shouldCancel)
        }

        // The ids are sent as strings taken from the cached carpool and trip, not from the trip
        // returned by earlier responses unless updateUI has stored it.
        Api.getInstance().updateCarpoolTrip(
            context, carpoolId, tripId, params,
            object : BasicCallback<CarpoolTrip>(context) {
                override fun success(carpoolTrip: CarpoolTrip) {
                    super.success(carpoolTrip)
                    // Re-renders with the unchanged carpool and the trip returned by the server,
                    // which also flips the button between cancel and withdraw.
                    updateUI(mCarpool, carpoolTrip)
                }

                // Dismissal is placed here rather than in success, pairing it with the
                // showGlobalProgress call above.
                override fun finished() {
                    super.finished()
                    parentActivity?.dismissGlobalProgress()
                }
            })
    }
}
