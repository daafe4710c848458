/*
 * Shows three problem categories for the booking passed in the intent, and opens the screen that
 * matches the tapped category. For damages it first asks the API for the booking's damage
 * protocol. On success it stores the protocol offline for the car; on failure it loads the stored
 * copy instead. When the request ends, the protocol picks the next screen: no protocol opens
 * nothing, zero categories opens DamagesActivity, and anything else opens DamageProtocolActivity.
 * Cleanliness and other problems open their screens directly with the booking or its id. The
 * progress HUD is shown while the protocol request runs and hidden in finished().
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.ProblemReportAdapter
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.DamageHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.DamageProtocol
import java.io.Serializable
import org.json.JSONObject

class ProblemReportActivity : IndividualActivity() {

    /**
     * Read from the ARGUMENT_BOOKING extra in onCreate; each open method does nothing while it is
     * null, and the damage path also needs its id.
     */
    var mBooking: Booking? = null
    private var mProgressHUD: KProgressHUD? = null
    /**
     * Written by success() or failure() and read by finished() to decide which damage screen to
     * open.
     */
    var mFetchedDamageProtocol: DamageProtocol? = null

    companion object {
        /**
         * Key used both to read the booking here and to pass it on to DamagesActivity,
         * CleanlinessActivity and DamageProtocolActivity.
         */
        const val ARGUMENT_BOOKING = "ARGUMENT_BOOKING"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_problem_report)
        // Used only by showProgress and hideProgress around the damage protocol request.
        mProgressHUD = setupGlobalProgressView()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //Get booking passed by the calling activity
        mBooking = intent.getParcelableExtra(ARGUMENT_BOOKING)

        // Setup RecyclerView
        val mRecyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // The rows appear in this list's order: damage, cleanliness, other. The listener forwards
        // each tap unchanged to onProblemReportItemClicked.
        val mAdapter = ProblemReportAdapter(
            listOf(
                ProblemReportAdapter.EnumProblemReportType.DAMAGE_REPORT,
                ProblemReportAdapter.EnumProblemReportType.CLEANLINESS_REPORT,
                ProblemReportAdapter.EnumProblemReportType.OTHER
            ),
            object : ProblemReportAdapter.OnProblemReportClickListener {
                override fun onProblemReportClick(problemReportType: ProblemReportAdapter.EnumProblemReportType) {
                    onProblemReportItemClicked(problemReportType)
                }
            }
        )
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.adapter = mAdapter
        // This manager supplies the divider orientation and is also set as the list's layout
        // manager, so both share one orientation.
        val layoutManager = LinearLayoutManager(this)
        mRecyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                layoutManager.orientation
            )
        )
        mRecyclerView.layoutManager = layoutManager
    }

    /**
     * Maps each report type to the method that opens its screen.
     */
    fun onProblemReportItemClicked(type: ProblemReportAdapter.EnumProblemReportType) {
        when (type) {
            ProblemReportAdapter.EnumProblemReportType.DAMAGE_REPORT -> {
                openDamageReport()
            }
            ProblemReportAdapter.EnumProblemReportType.CLEANLINESS_REPORT -> {
                openCleanlinessReport()
            }
            ProblemReportAdapter.EnumProblemReportType.OTHER -> {
                openOtherProblemReport()
            }
            else -> {}
        }
    }

    private fun openDamageReport() {
        // Without a booking id no request is sent and the HUD is never shown.
        mBooking?.id?.let { bookingID ->
            showProgress()
            Api.getInstance().getDamageProtocol(
                this,
                bookingID,
                object : BasicCallback<DamageProtocol>(this@ProblemReportActivity) {
                    override fun success(damageProtocol: DamageProtocol) {
                        super.success(damageProtocol)
                        // The fresh protocol is saved offline under the car id so a later failed
                        // request can fall back to it; without a car id it is kept only in
                        // mFetchedDamageProtocol.
                        mBooking?.car?.id?.let { carUid ->
                            DamageHelper.updateOfflineRemoteDamageProtocol(
                                this@ProblemReportActivity,
                                carUid,
                                damageProtocol
                            )
                        }

                        mFetchedDamageProtocol = damageProtocol
                    }

                    override fun failure(error: Callback.Error, errorJson: JSONObject?) {
                        // A missing connection skips the base class failure handling; other errors
                        // still reach it. In both cases the protocol stored offline for the car,
                        // if any, is loaded.
                        if (error != Callback.Error.NO_CONNECTION) {
                            super.failure(error, errorJson)
                        }
                        mBooking?.car?.id?.let { carUid ->
                            mFetchedDamageProtocol =
                                DamageHelper.getOfflineRemoteDamageProtocol(this@ProblemReportActivity, carUid)
                        }
                    }

                    // Decides the next screen once the request ends. With categories null, `null
                    // == 0` is false, so the else branch opens DamageProtocolActivity; only an
                    // actual empty list opens DamagesActivity.
                    override fun finished() {
                        super.finished()
                        hideProgress()

                        if (mFetchedDamageProtocol == null) {
                            return
                        }
                        if (mFetchedDamageProtocol?.categories?.size == 0) {
                            mBooking?.let { booking ->
                                val intent = Intent(
                                    this@ProblemReportActivity,
                                    DamagesActivity::class.java
                                ).apply {
                                    putExtra(ARGUMENT_BOOKING, booking)
                                }
                                startActivity(intent)
                                overridePendingTransition(
                                    R.anim.slide_from_right,
                                    R.anim.hold
                                )
                            }

                        } else {
                            val intent = Intent(
                                this@ProblemReportActivity,
                                DamageProtocolActivity::class.java
                            ).apply {
                                // The protocol goes under a literal key rather than a companion
                                // constant, so the receiving screen must read exactly this string.
                                putExtra(
                                    "ARGUMENT_DAMAGE_PROTOCOL",
                                    mFetchedDamageProtocol
                                )
                                putExtra(ARGUMENT_BOOKING, mBooking)
                                // If a DamageProtocolActivity already exists in the task, it is
                                // brought to the front instead of starting a second one.
                                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            }
                            startActivity(intent)
                            overridePendingTransition(
                                R.anim.slide_from_bottom,
                                R.anim.hold
                            )
                        }

                    }
                })
        }
    }

    private fun openCleanlinessReport() {
        mBooking?.let { booking ->
            val intent = Intent(
                this@ProblemReportActivity,
                CleanlinessActivity::class.java
            ).apply {
                putExtra(ARGUMENT_BOOKING, booking)
            }
            startActivity(intent)
            overridePendingTransition(
                R.anim.slide_from_right,
                R.anim.hold
            )
        }
    }

    private fun openOtherProblemReport() {
        mBooking?.let { booking ->
            val intent = Intent(
                this@ProblemReportActivity,
                SubmitProblemActivity::class.java
            ).apply {
                putExtra("ARGUMENT_SCOPE", "problem_report")
                // Only the booking id is passed, together with the scope "problem_report", not the
                // whole booking.
                putExtra("ARGUMENT_BOOKING_ID", booking.id as Serializable?)

            }
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.hold)
        }
    }

    /**
     * The isShowing check prevents a second show() while the HUD is already visible.
     */
    private fun showProgress() {
        mProgressHUD?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    fun hideProgress() {
        mProgressHUD?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "problem_report")
    }

    /**
     * Finishes with the shared exit transition instead of the default up navigation.
     */
    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }
}
