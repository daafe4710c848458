/*
 * Shows an overlay that tracks a vehicle lock or unlock command, or a booking start or end,
 * through a title, log text, a Bluetooth state icon and a circular progress bar. The progress bar
 * advances itself in stages. Each time it lands on 20, 40, 60, 80 or 90, its change listener moves
 * it just past that value and animates it to the next stage, and reaching 100 reports completion
 * to the listener. The view fields are null until onCreateView runs, so calls made before then are
 * ignored through safe calls. mIsNoHardwareSupported switches the titles and the result icon
 * between booking wording and lock/unlock wording.
 */
package de.torralix.fleetbutler.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.button.MaterialButton
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.VehicleConnectionHelper

class ConnectionProgressFragment : Fragment() {

    /**
     * Only newInstance sets this. A fragment built any other way has no listener, and its
     * callbacks are dropped.
     */
    private var mListener: ConnectionProgressListener? = null
    private var mConnectionLogOverlay: View? = null
    private var mVehicleCommandTitle: TextView? = null
    private var mConnectionLog: TextView? = null
    private var mConnectionLogDoneButton: MaterialButton? = null
    private var mBluetoothConnectionState: ImageView? = null
    private var mVehicleCommandImage: ImageView? = null
    private var mResultIcon: ImageView? = null
    private var mUnexpectedDelayText: View? = null
    private var mConnectionStatusProgress: CircularProgressBar? = null
    /**
     * When true, titles use booking start/end wording and the result icon is a plain check mark
     * instead of a lock state.
     */
    var mIsNoHardwareSupported: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.layout_connection_overlay, container, false)

        mConnectionLogOverlay = root.findViewById(R.id.connection_overlay)
        mVehicleCommandTitle = root.findViewById(R.id.vehicle_command_title)
        mConnectionLog = root.findViewById(R.id.log_text)
        mConnectionLogDoneButton = root.findViewById(R.id.connection_log_done_button)
        mConnectionLogDoneButton?.setOnClickListener {
            mListener?.onDoneButtonClicked()
        }
        mBluetoothConnectionState = root.findViewById(R.id.bluetooth_connection_state)
        mUnexpectedDelayText = root.findViewById(R.id.unexpected_delay_text)

        mVehicleCommandImage = root.findViewById(R.id.vehicle_command_image)
        mResultIcon = root.findViewById(R.id.vehicle_command_result_image)
        mConnectionStatusProgress = root.findViewById<CircularProgressBar>(R.id.connection_status_progress)?.apply {
            // Each stage hands off to the next: 20 goes to 40 in 4.5 s, then to 60 in 8 s, to 80
            // in 16 s, to 90 in 12 s and to 100 in 80 s.
            onProgressChangeListener = setOnProgressChangeListener@{
                // An exact 100 is the end of the chain, and nothing animates further from here.
                if (it == 100f) {

                    /** LAST Step. */
                    mListener?.onProgressCompleted()
                    return@setOnProgressChangeListener
                }

                /** Simulate progress. */
                if (it == 20f) {
                    // Moving progress off the exact stage value to 20.1 keeps this branch from
                    // matching again. The next call then animates from 20.1 to 40, since 20.1 is
                    // below 40.
                    mConnectionStatusProgress?.progress = 20.1f
                    logConnectionProgress(40, 4500.0)
                    return@setOnProgressChangeListener
                }
                if (it == 40f) {
                    mConnectionStatusProgress?.progress = 40.1f
                    logConnectionProgress(60, 8000.0)
                    return@setOnProgressChangeListener
                }
                if (it == 60f) {
                    mConnectionStatusProgress?.progress = 60.1f
                    logConnectionProgress(80, 16000.0)
                    return@setOnProgressChangeListener
                }
                if (it == 80f) {
                    mConnectionStatusProgress?.progress = 80.1f
                    logConnectionProgress(90, 12000.0)
                    return@setOnProgressChangeListener
                }
                if (it == 90f) {
                    // The delay notice appears right before the longest stage, 80 s from 90 to
                    // 100.
                    mUnexpectedDelayText?.visibility = View.VISIBLE
                    mConnectionStatusProgress?.progress = 90.1f
                    logConnectionProgress(100, 80000.0)
                    return@setOnProgressChangeListener
                }
            }
        }
        return root
    }

    /**
     * Views are bound by this point, so the listener can safely drive the public methods from
     * onViewReady.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mListener?.onViewReady()
    }


    /**
     * Replaces the log text instead of appending to it. A null drawable clears the command image.
     */
    fun logConnectionChange(logText: String, commandDrawable: Drawable?) {
        mConnectionLog?.text = logText
        mVehicleCommandImage?.setImageDrawable(commandDrawable)
    }

    /**
     * Restores everything the success state changes. The result icon goes back to hidden and
     * transparent, and the progress bar and command image, faded out and hidden by the success
     * animation, become opaque and visible again.
     */
    fun setConnectionLogStartState(isLockProgress: Boolean = false) {
        mResultIcon?.alpha = 0f
        mResultIcon?.visibility = View.GONE
        mConnectionLog?.text = ""
        mConnectionLog?.visibility = View.VISIBLE
        mUnexpectedDelayText?.visibility = View.GONE
        mVehicleCommandImage?.alpha = 1f
        mVehicleCommandImage?.visibility = View.VISIBLE
        mConnectionStatusProgress?.alpha = 1f
        mConnectionStatusProgress?.visibility = View.VISIBLE

        // If the fragment has no context, the title is left as it was.
        context?.let { c ->
            mVehicleCommandTitle?.text = if (isLockProgress) {
                if (mIsNoHardwareSupported)
                    c.getString(R.string.end_booking_button_title)
                else
                    c.getString(R.string.booking_connection_log_overlay_lock_vehicle_title)
            } else {
                if (mIsNoHardwareSupported)
                    c.getString(R.string.start_booking_button_title)
                else
                    c.getString(R.string.booking_connection_log_overlay_unlock_vehicle_title)
            }
        }

        mConnectionLogDoneButton?.visibility = View.GONE
        // Progress returns to 0, so any later logConnectionProgress target above 0 passes its
        // guard and animates again.
        mConnectionStatusProgress?.progress = 0.toFloat()
        mConnectionStatusProgress?.setProgressWithAnimation(0.toFloat(), 1)
    }

    /**
     * Every status first makes the icon visible. DISCONNECTED then hides it, and statuses not
     * listed keep the current image.
     */
    fun switchBluetoothConnectionState(connectionStatus: VehicleConnectionHelper.ConnectionStatus) {
        mBluetoothConnectionState?.visibility = View.VISIBLE
        when (connectionStatus) {
            VehicleConnectionHelper.ConnectionStatus.CONNECTING -> {
                mBluetoothConnectionState?.setImageResource(R.drawable.ic_bluetooth_searching)
            }
            VehicleConnectionHelper.ConnectionStatus.CONNECTED -> {
                mBluetoothConnectionState?.setImageResource(R.drawable.ic_bluetooth_connected)
            }
            VehicleConnectionHelper.ConnectionStatus.DISCONNECTED -> {
                mBluetoothConnectionState?.visibility = View.GONE
            }
            else -> {}
        }
    }

    fun setDoneButtonVisibility(isVisible: Boolean) {
        mConnectionLogDoneButton?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Hides the log and the delay notice, swaps the title for the result, runs the result icon
     * animation and shows the done button relabelled as Next.
     */
    fun setConnectionLogSuccessState(isStartBookingProcess: Boolean = true) {
        mConnectionLog?.visibility = View.GONE
        mUnexpectedDelayText?.visibility = View.GONE
        // The title and the result icon both follow isStartBookingProcess: unlocked or started,
        // else locked or finished.
        context?.let { c ->

            mVehicleCommandTitle?.text =
                c.getString(
                    if (isStartBookingProcess) {
                        if (mIsNoHardwareSupported)
                            R.string.start_booking_successful_text
                        else
                            R.string.booking_connection_log_overlay_vehicle_unlocked_title
                    } else {
                        if (mIsNoHardwareSupported)
                            R.string.booking_state_finished
                        else
                            R.string.booking_connection_log_overlay_vehicle_locked_title
                    }
                )
            mConnectionLogDoneButton?.text = c.getString(R.string.common_next)
        }
        showVehicleCommandResultIcon(isStartBookingProcess)
        mConnectionLogDoneButton?.visibility = View.VISIBLE
    }

    /**
     * Picks the icon first: a check mark without hardware, otherwise unlocked for a start and
     * locked for an end.
     */
    private fun showVehicleCommandResultIcon(isStartBookingProcess: Boolean = true) {
        mResultIcon?.let { resultIcon ->
            resultIcon.setImageResource(
                if (mIsNoHardwareSupported) {
                    R.drawable.ic_check_white
                } else {
                    if (isStartBookingProcess) {
                        R.drawable.ic_unlocked_state_white_24dp
                    } else {
                        R.drawable.ic_locked_state_white_24dp
                    }
                }
            )

            val progressBar = mConnectionStatusProgress
            val vehicleCommandImage = mVehicleCommandImage
            // The progress bar and command image fade out together over 100 ms, and then the
            // result icon fades in over 100 ms. The onStart callback makes the icon visible,
            // because the start state leaves it GONE and transparent. The onStop callback sets the
            // faded views to GONE so they take no layout space.
            ViewAnimator
                .animate(progressBar)
                .fadeOut()
                .duration(100)
                .andAnimate(vehicleCommandImage)
                .fadeOut()
                .duration(100)
                .thenAnimate(resultIcon)
                .fadeIn()
                .duration(100)
                .onStart {
                    resultIcon.visibility = View.VISIBLE
                }
                .onStop {
                    mConnectionStatusProgress?.visibility = View.GONE
                    mVehicleCommandImage?.visibility = View.GONE
                }
                .start()

        }
    }

    /**
     * Progress only moves forward. For example, at 40.1 a request for 40 is ignored, while a
     * request for 60 animates over the given duration in milliseconds, with the fraction cut off
     * by toLong.
     */
    fun logConnectionProgress(progress: Int, duration: Double) {
        // Returns at once when the progress view is not bound.
        val currentProgress = mConnectionStatusProgress?.progress ?: return
        if (currentProgress >= progress) {
            return
        }
        mConnectionStatusProgress?.setProgressWithAnimation(progress.toFloat(), duration.toLong())
    }

    /**
     * The host receives completion at 100, presses of the done button and the moment the views are
     * bound.
     */
    interface ConnectionProgressListener {
        fun onProgressCompleted()
        fun onDoneButtonClicked()
        fun onViewReady()
    }

    companion object {
        @JvmStatic
        fun newInstance(listener: ConnectionProgressListener, isNoHardwareSupported: Boolean): ConnectionProgressFragment {
            val fragment = ConnectionProgressFragment()
            fragment.mListener = listener
            fragment.mIsNoHardwareSupported = isNoHardwareSupported
            return fragment
        }
    }
}
