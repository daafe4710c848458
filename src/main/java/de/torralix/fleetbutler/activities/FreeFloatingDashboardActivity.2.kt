/*
 * Extends the driver dashboard with free-floating map state and the server callbacks that fill it.
 * Vehicle connection results are shown as a toast or an OK dialog. A main-thread handler and
 * runnable reload vehicles, and fields hold the map, the area polygons, the team-area and parking
 * markers, the default paddings and the current team. Each nested callback gets the activity as
 * its caller and passes the response data to it: vehicles to showMapVehicles, user status into the
 * booking fields and userStatusProcessing, teams into mCurrentMapTeam, and parkings into one
 * marker each.
 */
package de.torralix.fleetbutler.activities

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.MapHelper
import de.torralix.fleetbutler.helper.NotificationHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.ServerMessagesHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler.helper.VehicleConnectionHelper
import de.torralix.fleetbutler.models.EnumTeamAreaKind
import de.torralix.fleetbutler.models.GraphitiGenericArrayResponse
import de.torralix.fleetbutler.models.GraphitiGenericResponse
import de.torralix.fleetbutler.models.GraphitiParking
import de.torralix.fleetbutler.models.GraphitiTeam
import de.torralix.fleetbutler.models.GraphitiVehicle
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler.models.TeamArea
import de.torralix.fleetbutler.models.UserStatus
import de.torralix.fleetbutler_sdk.Api
import retrofit2.Call
import retrofit2.Response

class FreeFloatingDashboardActivity : DriverDashboardActivity(), VehicleConnectionHelper.VehicleConnectionListener {
    /**
     * When the module is installed, the toast depends on whether Bluetooth setup is completed;
     * when it is absent, an OK dialog with an empty title is shown instead.
     */
    override fun onVehicleConnectionInstalled(connection_installed: Boolean) {
        if (connection_installed) {
            if (BluetoothSettingsActivity.isSetupCompleted()) {
                Toast.makeText(this, this.getString(R.string.system_restarts), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, this.getString(R.string.system_restarts_auto_connection_is_deactivated), Toast.LENGTH_LONG).show()
            }
        } else {
            NotificationHelper.showDialogOK(this, "", getString(R.string.connection_module_is_absent), null, false)
        }
    }

    /**
     * Connection failure and timeout are deliberately ignored by this screen.
     */
    override fun onVehicleConnectionFailure() {}
    override fun onVehicleConnectionTimeout() {}
    /**
     * 60000 ms times 2 gives 120000 ms, so the refresh interval is two minutes.
     */
    private val mMapVehicleDataRefreshInterval = 60000 * 2L
    private val mMapVehicleDataRefreshRunnable = Runnable { loadVehicles(true) }
    /**
     * Bound to the main looper, so the runnable's loadVehicles(true) runs on the UI thread where
     * map objects may be touched.
     */
    private val mMapVehicleDataRefreshHandler = Handler(Looper.getMainLooper())
    internal var mIsPrivate = false
    private var mGoogleMap: GoogleMap? = null
    /**
     * Entries are nullable, so code iterating these lists must tolerate null markers or polygons.
     */
    private val mMapAreaPolygons = ArrayList<Polygon?>()
    private val mTeamAreasMarkers = ArrayList<Marker?>()
    private var mParkingMarkersArray = SparseArray<Marker?>()
    private var mDefaultMapPaddingHorizontal = 0
    private var mDefaultMapPaddingTop = 0
    /**
     * Set by TeamAreasCallback to the first returned team, or null when none came back.
     */
    private var mCurrentMapTeam: GraphitiTeam? = null

    /**
     * Every outcome first hides the global progress, so no path leaves the spinner running.
     */
    private class VehiclesCallback internal constructor(caller: FreeFloatingDashboardActivity) : UnexpectedHttpCallback<GraphitiGenericArrayResponse<GraphitiVehicle>, FreeFloatingDashboardActivity>(caller) {
        override fun onResponse(call: Call<GraphitiGenericArrayResponse<GraphitiVehicle>?>, response: Response<GraphitiGenericArrayResponse<GraphitiVehicle>?>, caller: FreeFloatingDashboardActivity) {
            caller.hideGlobalProgress()
            if (response.isSuccessful) {
                if (response.body()?.data != null) {
                    caller.showMapVehicles(response.body()!!.data)
                } else {
                    // Message 15 is used when the call succeeded but carried no vehicle data,
                    // distinct from 13 for HTTP errors and network failures.
                    caller.showMessageDialog(0, 0, 15,
                            false, false, null, true, null)
                }
            } else {
                caller.showMessageDialog(0, 0, 13,
                        false, false, null, true, null)
            }
        }

        override fun onFailure(call: Call<GraphitiGenericArrayResponse<GraphitiVehicle>?>, t: Throwable, caller: FreeFloatingDashboardActivity) {
            caller.hideGlobalProgress()
            caller.showMessageDialog(0, 0, 13,
                    false, false, null, true, null)
        }
    }

    private class UserStatusCallback internal constructor(caller: FreeFloatingDashboardActivity) : UnexpectedHttpCallback<GraphitiGenericResponse<UserStatus>, FreeFloatingDashboardActivity>(caller) {
        override fun onResponse(call: Call<GraphitiGenericResponse<UserStatus>?>, response: Response<GraphitiGenericResponse<UserStatus>?>, caller: FreeFloatingDashboardActivity) {
            // Both success paths leave hiding the progress to later code; only the error paths
            // hide it here.
            if (response.isSuccessful) {
                if (response.body()?.data != null) {
                    val userStatus = response.body()!!.data

                    // The booking, reservation and notification fields must be filled before
                    // showCurrentBookingAndReservationList, which displays them.
                    caller.mSelectedAndOrConnectedVehicleModel = userStatus?.mSelectVehicleModel
                    caller.mSelectedAndOrConnectedVehicleType = userStatus?.mSelectedVehicleType
                    caller.mBookingLits = userStatus?.mBookings
                    caller.mReservationsList = userStatus?.mReservationsList
                    caller.mNotificationList = userStatus?.mNotifications
                    caller.showCurrentBookingAndReservationList()

                    // Passes true only when no default dashboard item has been chosen yet.
                    caller.userStatusProcessing(caller.mDefaultDashboardItem == null)
                } else {
                    // With no status data, the selected vehicle is cleared so stale model and type
                    // values do not survive.
                    caller.mSelectedAndOrConnectedVehicleModel = null
                    caller.mSelectedAndOrConnectedVehicleType = null

                    //  Clean current booking and any notification cards if exists
                    caller.cleanCurrentBookingAndReservationList(false, true)
                    caller.userStatusProcessing(caller.mDefaultDashboardItem == null)
                }
            } else {
                // An HTTP error and a network failure end the same way: progress hidden and the
                // map resized for the bottom sheet.
                caller.hideGlobalProgress()
                caller.updateMapWithBottomSheet()
            }
        }

        override fun onFailure(call: Call<GraphitiGenericResponse<UserStatus>?>, t: Throwable, caller: FreeFloatingDashboardActivity) {
            caller.hideGlobalProgress()
            caller.updateMapWithBottomSheet()
        }
    }

    /**
     * The caller type is nullable here, so every access goes through a safe call.
     */
    private class TeamAreasCallback internal constructor(caller: FreeFloatingDashboardActivity, private val mIsSilent: Boolean) : UnexpectedHttpCallback<GraphitiGenericArrayResponse<GraphitiTeam>, FreeFloatingDashboardActivity?>(caller) {
        override fun onResponse(call: Call<GraphitiGenericArrayResponse<GraphitiTeam>?>, response: Response<GraphitiGenericArrayResponse<GraphitiTeam>?>, mActivity: FreeFloatingDashboardActivity?) {
            if (response.isSuccessful) {
                // Yields null when the body, its data, or an empty list is returned; otherwise the
                // first team, so for three teams only index 0 is kept. An unsuccessful response
                // leaves the previous team untouched.
                mActivity?.mCurrentMapTeam = if (response.body()?.data == null || response.body()!!.data == null || response.body()!!.data?.size == 0) null else response.body()!!.data?.get(0)
            }
            // Runs on success and error alike, so the team-area image is refreshed even when the
            // team did not change.
            mActivity?.showTeamAreasImage()
        }

        override fun onFailure(call: Call<GraphitiGenericArrayResponse<GraphitiTeam>?>, t: Throwable, mActivity: FreeFloatingDashboardActivity?) {
            mActivity?.showTeamAreasImage()
        }
    }

    private class ParkingsCallback internal constructor(caller: FreeFloatingDashboardActivity) : UnexpectedHttpCallback<GraphitiGenericArrayResponse<GraphitiParking>, FreeFloatingDashboardActivity>(caller) {
        override fun onResponse(call: Call<GraphitiGenericArrayResponse<GraphitiParking>?>, response: Response<GraphitiGenericArrayResponse<GraphitiParking>?>, mActivity: FreeFloatingDashboardActivity) {
            mActivity.hideGlobalProgress()
            val body = response.body()
            // A successful response with a null body is handled like an error and shows a dialog.
            if (response.isSuccessful && body != null) {
                val parkingsList: List<GraphitiParking>? = body.data
                // A null or empty list adds no markers and shows no message.
                if (parkingsList != null) {
                    for (parking in parkingsList) {
                        mActivity.setParkingLocationMarker(parking)
                    }
                }
            } else {
                // The message depends on the map light status: RED means no parkings match the
                // filtered product type, otherwise a generic server error is reported.
                mActivity.showMessageDialog(0, 0, if (MapHelper.getLightStatus() == MapHelper.Companion.LightStatus.RED) ServerMessagesHelper.NO_PARKINGS_AVAILABLE_TO_FILTERED_PRODUCT_TYPE else ServerMessagesHelper.UNEXPECTED_SERVER_ERROR, false, false, null, true, null)
            }
        }

        override fun onFailure(call: Call<GraphitiGenericArrayResponse<GraphitiParking>?>, t: Throwable, mActivity: FreeFloatingDashboardActivity) {
            mActivity.hideGlobalProgress()
            // Network failures use the same light-status rule as HTTP errors, so the dialog looks
            // identical.
            mActivity.showMessageDialog(0, 0,
                    if (MapHelper.getLightStatus() == MapHelper.Companion.LightStatus.RED) ServerMessagesHelper.NO_PARKINGS_AVAILABLE_TO_FILTERED_PRODUCT_TYPE else ServerMessagesHelper.UNEXPECTED_SERVER_ERROR, false, false, null, true, null)
        }
    }

    companion object
}
