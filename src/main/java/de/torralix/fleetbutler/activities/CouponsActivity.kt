/*
 * Lists the user's coupons and lets them add new ones. When opened with ARGUMENT_SELECTION_MODE,
 * it also works as a picker. In selection mode a tapped coupon is returned to the caller under
 * RESULT_SELECTED_COUPON and the screen finishes; outside it, taps do nothing here. Adding goes
 * through AddCouponActivity via an activity-result launcher, which on RESULT_OK reloads the
 * adapter and shows a success acknowledgement.
 */
package de.torralix.fleetbutler.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tapadoo.alerter.Alert
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.CouponsAdapter
import de.torralix.fleetbutler.helper.AcknowledgementHelper
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.Coupon

class CouponsActivity: IndividualActivity() {

    /**
     * ARGUMENT_SELECTION_MODE is an input boolean extra and is also forwarded to
     * AddCouponActivity. RESULT_SELECTED_COUPON is the key of the coupon in the result intent.
     */
    companion object {
        const val ARGUMENT_SELECTION_MODE = "ARGUMENT_SELECTION_MODE"
        const val RESULT_SELECTED_COUPON = "RESULT_SELECTED_COUPON"
    }

    var mCouponsAdapter: CouponsAdapter? = null
    internal var mAlertView: Alert? = null

    /**
     * Read once from the intent in onCreate, with false when the extra is absent. It is then given
     * to the adapter and forwarded when adding a coupon.
     */
    private var mIsInSelectionMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupons)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mIsInSelectionMode = intent.getBooleanExtra(ARGUMENT_SELECTION_MODE, false)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        mCouponsAdapter = CouponsAdapter(mIsInSelectionMode)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = mCouponsAdapter

        val context = this
        val layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(
                DividerItemDecoration(
                        context,
                        layoutManager.orientation
                )
        )

        val emptyView = findViewById<View>(R.id.empty)
        mCouponsAdapter?.applyScrollListener(recyclerView, LinearLayoutManager(context))
        mCouponsAdapter?.applyEmptyState(recyclerView, emptyView)
        // The coupon parameter is nullable and is put into the result as it is.
        mCouponsAdapter?.setOnItemClickListener { _: View?, coupon: Coupon? ->
            if (mIsInSelectionMode) {
                val intent = Intent()
                intent.putExtra(RESULT_SELECTED_COUPON, coupon)
                setResult(Activity.RESULT_OK, intent)
                overridePendingTransitionAndFinish()
            }
        }
        findViewById<View>(R.id.add_coupon).setOnClickListener { addNewCoupon() }
    }

    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed, before it starts, as registerForActivityResult requires.
     */
    val addCouponActivityResultLauncher: ActivityResultLauncher<Intent?> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            mCouponsAdapter?.reload(this, false)
            val successMessage = getString(R.string.add_coupon_success_message)
            // The alert is kept in mAlertView and shown for 3000 ms in the success style.
            mAlertView = AcknowledgementHelper.showAcknowledgement(
                    this,
                    successMessage,
                    3000,
                    AcknowledgementHelper.EnumAlertContext.SUCCESS
            )
        }
    }

    private fun addNewCoupon() {
        val intent = Intent(this, AddCouponActivity::class.java)
        intent.putExtra(ARGUMENT_SELECTION_MODE, mIsInSelectionMode)
        addCouponActivityResultLauncher.launch(intent)
        // The animation is set right after launch, so the add screen slides in from the bottom
        // while this one holds.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    // region Analytics


    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "coupons")
    }


    // endregion
}
