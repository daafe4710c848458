/*
 * Lets the user add a coupon to their wallet, either by typing a code or by picking a purchasable
 * coupon from a list. A typed code goes through addNewCoupon to the Api, with a progress HUD shown
 * around the request. A picked coupon opens ConfirmPurchaseActivity through
 * confirmPurchaseActivityResultLauncher. Both paths end with RESULT_OK and closing the screen on
 * success, and the close button ends it with RESULT_CANCELED.
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.PurchasableCouponsAdapter
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.KeyboardHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.BuyableCoupon
import de.torralix.fleetbutler_sdk.models.EmptyHash

class AddCouponActivity : ModalActivity() {
    private var mProgressHUD: KProgressHUD? = null
    private var mCouponCode: EditText? = null

    companion object {
        const val ARGUMENT_SELECTION_MODE = "ARGUMENT_SELECTION_MODE"
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * result API requires. Only an OK result from the confirmation screen is passed on to this
     * screen's caller; any other result leaves this screen open.
     */
    val confirmPurchaseActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                setResult(RESULT_OK)
                finishActivity()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_coupon)

        mProgressHUD = setupGlobalProgressView()

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val mAdapter = PurchasableCouponsAdapter()
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = mAdapter

        val layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                layoutManager.orientation
            )
        )
        val mEmptyView = findViewById<View>(R.id.empty)
        // The adapter gets its own layout manager instance here, while the one above only supplies
        // the divider orientation.
        mAdapter.applyScrollListener(recyclerView, LinearLayoutManager(this))
        mAdapter.applyEmptyState(recyclerView, mEmptyView)

        mAdapter.setOnItemClickListener { _, coupon ->
            showConfirmPurchase(coupon)
        }

        val doneButton = findViewById<ImageButton>(R.id.done)
        // mCouponCode is read when the button is clicked, not now, so it is already assigned below
        // by then.
        doneButton?.setOnClickListener {
            addNewCoupon(mCouponCode?.text?.toString())
        }

        mCouponCode = findViewById(R.id.coupon_code)
        mCouponCode?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Any non-empty text tints the button accent, including whitespace only; addNewCoupon
            // still ignores blank codes. The button stays clickable in both states, so only the
            // tint changes.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val couponLength = s?.length ?: 0
                if (couponLength > 0) {
                    doneButton.imageTintList = ContextCompat.getColorStateList(
                        this@AddCouponActivity,
                        R.color.colorAccent
                    )
                } else {
                    doneButton.imageTintList = ContextCompat.getColorStateList(
                        this@AddCouponActivity,
                        R.color.colorLightGray
                    )
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // Returning true consumes the keyboard's done action after submitting. Other actions
        // return false so they keep their default handling.
        mCouponCode?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addNewCoupon(mCouponCode?.text?.toString())
                true
            } else {
                false
            }
        }

        findViewById<View>(R.id.close).setOnClickListener {
            setResult(RESULT_CANCELED)
            finishActivity()
        }
    }

    /**
     * Null or blank codes return before focus, HUD or network are touched. Otherwise the keyboard
     * is hidden and the HUD shown before the request is sent. On success the screen closes with
     * RESULT_OK. The HUD is hidden in finished() rather than in success().
     */
    private fun addNewCoupon(couponCode: String?) {
        if (couponCode.isNullOrBlank()) {
            return
        }

        removeFocus()
        showProgress()

        val builder = Api.ParamsForAddCouponToWalletBuilder()
        builder.setCode(couponCode)
        Api.getInstance()
            .addCouponToWallet(this, builder, object : BasicCallback<EmptyHash>(this) {

                override fun success(t: EmptyHash) {
                    super.success(t)
                    setResult(RESULT_OK)
                    finishActivity()
                }

                override fun finished() {
                    super.finished()
                    hideProgress()
                }
            })
    }

    private fun showConfirmPurchase(coupon: BuyableCoupon) {
        val intent = Intent(this, ConfirmPurchaseActivity::class.java)
        // The confirmation context and coupon travel as extras; the outcome comes back through
        // confirmPurchaseActivityResultLauncher.
        intent.putExtra("ARGUMENT_CONFIRMATION_CONTEXT", ConfirmPurchaseActivity.EnumConfirmationContext.DISCOUNT_CODE_PURCHASE)
        intent.putExtra("ARGUMENT_COUPON", coupon)
        confirmPurchaseActivityResultLauncher.launch(intent)
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    /**
     * Moving focus to the title takes it away from the code field before the keyboard is hidden.
     */
    private fun removeFocus() {
        findViewById<View>(R.id.title).requestFocus()
        KeyboardHelper.hideKeyboard(this, mCouponCode)
    }

    /**
     * Every exit path uses this method, so each one runs finish() followed by the modal exit
     * transition.
     */
    private fun finishActivity() {
        finish()
        overridePendingTransitionExit()
    }

    /**
     * Both HUD helpers do nothing when setupGlobalProgressView gave null. Checking isShowing keeps
     * show and dismiss from being called twice.
     */
    private fun showProgress() {
        if (mProgressHUD != null && !mProgressHUD!!.isShowing) {
            mProgressHUD!!.show()
        }
    }

    private fun hideProgress() {
        if (mProgressHUD != null && mProgressHUD!!.isShowing) {
            mProgressHUD!!.dismiss()
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "add_coupon")
    }
}
