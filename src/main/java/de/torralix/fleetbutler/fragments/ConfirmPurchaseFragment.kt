/*
 * Abstract base fragment for a purchase confirmation screen. It wires up either a private or a
 * commercial payment section, plus a bookable extras list, a legal documents link and a terms
 * switch. On the private path it loads pay-in sources and shows a default one, and lets the user
 * pick a coupon, which is checked against the server before it is displayed. On the commercial
 * path it shows cost center and customer reference inputs based on the selected team's feature
 * flags. The terms switch state and the selected pay-in source together decide what the subclass's
 * enableActionView receives. The two result launchers are property initializers, so they are
 * registered during construction, before the fragment is created, as AndroidX requires.
 */
package de.torralix.fleetbutler.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.ConfirmPurchaseActivity
import de.torralix.fleetbutler.activities.CouponsActivity
import de.torralix.fleetbutler.activities.LegalDocumentsActivity
import de.torralix.fleetbutler.activities.PayInSourcesActivity
import de.torralix.fleetbutler.adapter.BookableExtrasAdapter
import de.torralix.fleetbutler.api.GraphitiBasicCallback
import de.torralix.fleetbutler.helper.KeyboardHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler.models.GraphitiGenericResponse
import de.torralix.fleetbutler.models.ParamsForGraphitiCallBuilder
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Attachment
import de.torralix.fleetbutler_sdk.models.BookableExtra
import de.torralix.fleetbutler_sdk.models.CostCenter
import de.torralix.fleetbutler_sdk.models.Coupon
import de.torralix.fleetbutler_sdk.models.EnumPayinSourceAvailability
import de.torralix.fleetbutler_sdk.models.PayinSource
import de.torralix.fleetbutler_sdk.models.PayinSourceResponse

import org.json.JSONObject

abstract class ConfirmPurchaseFragment: Fragment() {

    protected var mSelectedBookableExtras: java.util.ArrayList<Int>? = null

    protected var mSelectCoupon: Button? = null

    /**
     * Set from the server response when a coupon code validates, and cleared to null whenever
     * updateCouponUsage(false) runs; updateCouponUsage reads it to fill the coupon card.
     */
    protected var mValidatedCoupon: Coupon? = null

    protected var mCostCenterSpinner: Spinner? = null

    protected var mCustomerReference: TextInputEditText? = null

    protected var mAcceptTermsAndConditions: SwitchCompat? = null

    protected var mPaymentProgress: ProgressBar? = null

    /**
     * Null until handleCommercialPaymentLayout runs; handleCostCenters forces it to false when the
     * team has no cost center list, so true means cost centers were actually shown.
     */
    protected var mWithCostCenter: Boolean? = null

    /**
     * Mirrors the argument of the last updateCouponUsage call.
     */
    protected var mIsCouponValid: Boolean = false

    protected var mWithCustomerReference: Boolean? = null

    private var mSelectedCouponLayout: View? = null

    private var mCommercialPaymentRoot: View? = null

    private var mPrivatePaymentRoot: View? = null

    private var mRemoveCouponButton: ImageButton? = null

    private var mSelectedCouponValue: TextView? = null

    private var mSelectedCouponNotes: TextView? = null

    private var mSelectedCouponTitle: TextView? = null

    private var mPayinSourceOwnerView: TextView? = null

    private var mPayinSourceRemarkView: TextView? = null

    private var mPayinSourceIcon: ImageView? = null

    private var mPayinSourceTitleView: TextView? = null

    /**
     * Only assigned in handlePrivatePaymentLayout, so on the commercial path it stays null and
     * every pay-in frame update is a no-op.
     */
    protected var mPayinSourceFrame: CardView? = null

    private var mPriceLayout: View? = null

    private var mPayinSourceLayout: View? = null

    /**
     * Assigned only by showPayinSource. The terms switch listener reads it to check availability,
     * and the frame click reads it to decide whether to ask for a new source.
     */
    protected var mCurrentSelectedPayinSource: PayinSource? = null


    /**
     * On RESULT_OK the chosen coupon's code is validated through updatePricing; a cancelled result
     * or a missing extra leaves the current coupon as it is.
     */
    val couponsActivityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getParcelableExtra<Coupon>("RESULT_SELECTED_COUPON")
                ?.let { selectedCoupon ->
                updatePricing(selectedCoupon.code)
            }
        }
    }

    /**
     * On RESULT_OK the returned source is displayed, and showPayinSource also re-evaluates whether
     * the action is enabled.
     */
    private val payInSourcesActivityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getParcelableExtra<PayinSource>("RESULT_SELECTED_PAYIN_SOURCE")?.let { payinSource ->
                showPayinSource(payinSource)
            }
        }
    }

    abstract fun isFinishingActivityAllowed(): Boolean

    /**
     * Views are looked up first because the payment handlers below read these fields. Only a
     * literal true for isPrivate selects the private path, so null behaves like false. hasPricing
     * is consulted only on the private path.
     */
    protected open fun setupViews(view: View,
                                  legalDocs: java.util.ArrayList<Attachment>?,
                                  selectedBookableExtras: List<BookableExtra>?,
                                  hasPricing: Boolean = false,
                                  isPrivate: Boolean? = false) {
        mPrivatePaymentRoot = view.findViewById(R.id.confirm_purchase_payment_layout)
        mCommercialPaymentRoot = view.findViewById(R.id.confirm_purchase_commercial_payment_layout)
        mPriceLayout = view.findViewById(R.id.price_layout)
        mPaymentProgress = view.findViewById(R.id.progress)
        mPayinSourceLayout = view.findViewById(R.id.payin_source_layout)
        mPayinSourceTitleView = view.findViewById(R.id.payin_source_title)
        mPayinSourceOwnerView = view.findViewById(R.id.payin_source_owner)
        mPayinSourceRemarkView = view.findViewById(R.id.payin_source_remark)
        mPayinSourceIcon = view.findViewById(R.id.payin_source_icon)
        mCostCenterSpinner = view.findViewById(R.id.cost_center_spinner)
        mCustomerReference = view.findViewById(R.id.customer_reference)
        // A private purchase without pricing leaves the payment section as the layout declares it
        // and never loads pay-in sources or binds coupon views.
        if (isPrivate == true) {
            if (hasPricing) {
                mPrivatePaymentRoot?.visibility = View.VISIBLE
                handlePrivatePaymentLayout(view)
            }
        } else {
            // The commercial section is built at once from the cached team, then rebuilt after the
            // team reload succeeds so fresh feature flags apply; if the reload fails, the first
            // render stays.
            handleCommercialPaymentLayout(view)
            TeamHelper.reloadSelectedTeam(context) { isSuccessful ->
                if (isSuccessful) {
                    handleCommercialPaymentLayout(view)
                }
            }
        }

        activity?.let { activity ->
            val entryFrame = view.findViewById<View>(R.id.confirm_purchase_bookable_extras_layout)
            entryFrame?.findViewById<TextView>(R.id.additional_services_title)?.text = activity.getString(
                R.string.confirm_rental_selected_bookable_extras_title)

            val recyclerView = entryFrame?.findViewById<RecyclerView>(R.id.bookable_extras_recycler_view)
            // An existing adapter is reused so that repeated setupViews calls on the same view do
            // not stack extra divider decorations or replace the layout manager.
            var adapter: BookableExtrasAdapter? = recyclerView?.adapter as? BookableExtrasAdapter
            if (adapter == null) {
                recyclerView?.itemAnimator = DefaultItemAnimator()
                val layoutManager = LinearLayoutManager(activity)
                val dividerItemDecoration = DividerItemDecoration(activity, layoutManager.orientation)
                recyclerView?.addItemDecoration(dividerItemDecoration)
                recyclerView?.layoutManager = layoutManager
                adapter = BookableExtrasAdapter(mIsEditMode = false)
                recyclerView?.adapter = adapter
            }
            // Null and empty lists both count as size 0 and hide the frame; for example, two
            // extras make it VISIBLE.
            entryFrame?.visibility = if ((selectedBookableExtras?.size ?: 0) > 0) View.VISIBLE else View.GONE
            adapter?.setEntries(selectedBookableExtras)
            adapter?.reload(activity, false)
        }

        // The layout must contain legal_docs_layout, because the lookup is typed non-null. The
        // link stays hidden unless the list is non-null and non-empty.
        val legalDocsLayout: View = view.findViewById(R.id.legal_docs_layout)
        legalDocsLayout.visibility = View.GONE
        legalDocs?.let { legalDocsList ->
            if (legalDocsList.isNotEmpty()) {
                legalDocsLayout.visibility = View.VISIBLE
                legalDocsLayout.setOnClickListener {
                    activity?.let { activity ->
                        val intent = Intent(activity, LegalDocumentsActivity::class.java)
                        intent.putParcelableArrayListExtra("ARGUMENT_LEGAL_DOCUMENTS", legalDocsList)
                        startActivity(intent)
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                    }
                }
            }
        }
        // The switch is always made visible here. When the private payment section is visible, the
        // action needs both a checked switch and an AVAILABLE pay-in source; otherwise a checked
        // switch alone is enough. For example, checked with an unavailable source gives
        // enableActionView(false).
        mAcceptTermsAndConditions = view.findViewById(R.id.terms_and_conditions)
        mAcceptTermsAndConditions?.visibility = View.VISIBLE
        mAcceptTermsAndConditions?.setOnCheckedChangeListener { _, isChecked ->
            if (mPrivatePaymentRoot?.visibility == View.VISIBLE) {
                val isPayinValid =
                    isChecked && this.mCurrentSelectedPayinSource?.availability == EnumPayinSourceAvailability.AVAILABLE
                enableActionView(isPayinValid)
            } else {
                enableActionView(isChecked)
            }
        }
    }

    /**
     * Subclasses decide what becomes enabled. It is called by the terms switch listener and by
     * showPayinSource, and the last call wins.
     */
    protected abstract fun enableActionView(isEnabled: Boolean)

    /**
     * Giving focus to the price layout pulls it away from the text fields; this runs after private
     * setup and on the IME Done action.
     */
    private fun removeFocus() {
        this.mPriceLayout?.requestFocus()
    }

    /**
     * While loading, the frame is tinted with the primary color and the progress bar is shown.
     * includeUnavailable asks for unavailable sources too, so they can be shown with their reason.
     * Success shows the default source or an add-new prompt, failure hides the frame, and finished
     * hides the progress bar in both cases.
     */
    private fun checkPayInSources() {
        context?.let { context ->
            mPayinSourceFrame?.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
            mPayinSourceFrame?.visibility = View.VISIBLE
            mPaymentProgress?.visibility = View.VISIBLE
            val paramsBuilder = Api.ParamsForGetPayinSourcesBuilder()
            paramsBuilder.includeUnavailable = true
            Api.getInstance().getPayinSources(context, paramsBuilder, object: Callback<PayinSourceResponse>() {
                override fun success(payinSourceResponse: PayinSourceResponse) {
                    val defaultPayinSource = findDefaultPayinSource(payinSourceResponse.payinSources)
                    if (defaultPayinSource == null) {
                        showAddNewPayinSource()
                    } else {
                        showPayinSource(defaultPayinSource)
                    }
                }

                override fun failure(error: Callback.Error, jsonObject: JSONObject?) {
                    super.failure(error, jsonObject)
                    mPayinSourceFrame?.visibility = View.GONE
                }

                override fun finished() {
                    super.finished()
                    mPaymentProgress?.visibility = View.GONE
                }
            })
        }
    }

    /**
     * Returns the first source whose primary flag is true, otherwise the first element. For
     * [A(primary false), B(primary true), C(primary true)] it returns B, and for [A, C] with no
     * primary it returns A. It returns null for a null or empty list or when the fragment has no
     * context. A non-empty list also re-tints the frame light gray as a side effect.
     */
    private fun findDefaultPayinSource(payinSources: List<PayinSource>?): PayinSource? {
        val context = this.context ?: return null
        payinSources?.let { payinSourceList ->
            if (payinSourceList.isNotEmpty()) {
                mPayinSourceFrame?.setCardBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorLightLightGray
                    )
                )
                var primaryPayinSource: PayinSource? = null
                payinSourceList.forEach { payinSource ->
                    if (primaryPayinSource == null && payinSource.primary == true) {
                        primaryPayinSource = payinSource
                    }
                }
                return primaryPayinSource ?: payinSourceList[0]
            } else {
                return null
            }
        } ?: run {
            return null
        }
    }

    /**
     * Enablement is set from the switch first, then overridden to false for an unavailable source,
     * so the order of the two calls matters. For example, a checked switch with an unavailable
     * source ends disabled.
     */
    private fun showPayinSource(payinSource: PayinSource) {
        context?.let { context ->
            // A hidden switch (a car without terms to accept) does not block the action.
            enableActionView(mAcceptTermsAndConditions?.visibility != View.VISIBLE || mAcceptTermsAndConditions?.isChecked == true)
            this.mCurrentSelectedPayinSource = payinSource
            mPayinSourceFrame?.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorLightLightGray))
            mPayinSourceTitleView?.visibility = View.VISIBLE
            mPayinSourceOwnerView?.visibility = View.VISIBLE
            mPayinSourceRemarkView?.visibility = View.GONE
            mPayinSourceLayout?.visibility = View.VISIBLE
            mPayinSourceIcon?.visibility = View.VISIBLE
            mPayinSourceTitleView?.text = PrintHelper.getPayinSourceTitle(context, payinSource)
            mPayinSourceTitleView?.setTextColor(ContextCompat.getColor(context, R.color.colorTextDark))
            mPayinSourceOwnerView?.text = PrintHelper.getPayinSourceOwner(context, payinSource)
            mPayinSourceIcon?.setImageResource(PrintHelper.getPayinSourceTypeIcon(payinSource))
            // For an unavailable source, the owner line is replaced by the server-supplied reason
            // and the title is greyed.
            if (payinSource.availability != EnumPayinSourceAvailability.AVAILABLE) {
                enableActionView(false)
                mPayinSourceOwnerView?.visibility = View.GONE
                mPayinSourceRemarkView?.visibility = View.VISIBLE
                mPayinSourceRemarkView?.text = payinSource.reasonForUnavailability
                mPayinSourceTitleView?.setTextColor(ContextCompat.getColor(context, R.color.colorLightGray))
            }
        }
    }

    /**
     * Shown when no pay-in sources exist. It leaves mCurrentSelectedPayinSource and action
     * enablement unchanged, and the frame click then requests the add-new flow.
     */
    private fun showAddNewPayinSource() {
        context?.let { context ->
            mPayinSourceFrame?.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorLightLightGray))
            mPayinSourceTitleView?.text = getString(R.string.add_new_pay_in_source_title)
            mPayinSourceTitleView?.visibility = View.VISIBLE
            mPayinSourceOwnerView?.visibility = View.GONE
            mPayinSourceLayout?.visibility = View.VISIBLE
            mPayinSourceIcon?.visibility = View.GONE
        }
    }

    /**
     * Opens the coupon list in selection mode; the chosen coupon comes back through
     * couponsActivityResultLauncher.
     */
    private fun openCouponManager() {
        activity?.let { activity ->
            val intent = Intent(activity, CouponsActivity::class.java)
            intent.putExtra("ARGUMENT_SELECTION_MODE", true)
            couponsActivityResultLauncher.launch(intent)
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
        }
    }

    // couponCode is null if coupon should be removed
    protected open fun updatePricing(couponCode: String?) {
        // Null, empty or whitespace-only codes count as removal without any network call; for
        // example, "  " trims to empty and goes straight to updateCouponUsage(false).
        if (couponCode == null || TextUtils.isEmpty(couponCode.trim())) {
            updateCouponUsage(false)
            return
        }
        // Nothing happens when the fragment has no activity, not even clearing the coupon.
        activity?.let { activity ->
            showGlobalProgress()
            val graphitiCallbuilder = ParamsForGraphitiCallBuilder()
            // Looks up the coupon resource by the path segments coupons and the code. Success
            // stores and shows the coupon, failure clears it, and the global progress indicator is
            // dismissed in finished either way.
            Api.GraphitiApi().getGraphitiCallResults(
                activity,
                GraphitiGenericResponse(Coupon::class.java).classType,
                listOf("coupons", couponCode),
                graphitiCallbuilder.export(),
                object: GraphitiBasicCallback<GraphitiGenericResponse<Coupon>>(activity) {
                    override fun finished() {
                        super.finished()
                        dismissGlobalProgress()
                    }

                    override fun success(couponResponse: GraphitiGenericResponse<Coupon>) {
                        super.success(couponResponse)
                        mValidatedCoupon = couponResponse.data
                        updateCouponUsage(true)
                    }

                    override fun failure(error: Callback.Error, jsonObject: JSONObject?) {
                        super.failure(error, jsonObject)
                        updateCouponUsage(false)
                    }
                }
            )
        }
    }

    // isCouponValid false means that the coupon should removed from user interface display
    protected open fun updateCouponUsage(isCouponValid: Boolean) {
        // Every coupon view is reset before being filled, so no text from a previous coupon
        // survives. The notes color defaults to the error color for the lost-value warning.
        // Nothing changes, including mIsCouponValid, when the fragment has no context.
        context?.let { context ->
            this.mIsCouponValid = isCouponValid

            // reset all fields
            mSelectedCouponTitle?.text = ""
            mSelectedCouponNotes?.visibility = View.GONE
            mSelectedCouponNotes?.text = ""
            mSelectedCouponNotes?.setTextColor(ContextCompat.getColor(context, R.color.errorBackground))
            mSelectedCouponValue?.text = ""
            mRemoveCouponButton?.visibility = View.VISIBLE
            if (isCouponValid) {
                mSelectedCouponLayout?.visibility = View.VISIBLE
                mValidatedCoupon?.let { coupon ->
                    mSelectedCouponTitle?.text = coupon.label ?: coupon.code
                    // A null lostValue counts as 0 cents, so the lost-value note appears only for
                    // a nonzero amount.
                    if ((coupon.lostValue?.cents ?: 0) != 0) {
                        mSelectedCouponNotes?.visibility = View.VISIBLE
                        mSelectedCouponNotes?.text = context.getString(
                            R.string.confirm_booking_used_coupon_lost_value,
                            coupon.lostValue?.formatted
                        )
                    }
                    mSelectedCouponValue?.text = coupon.value?.formatted
                    // An auto-applied coupon cannot be removed, so its remove button is hidden.
                    if (coupon.autoApply == true) {
                        mRemoveCouponButton?.visibility = View.GONE
                        // The grey auto-apply hint fills the notes only when no lost-value note
                        // was written above; a coupon with both shows just the red lost-value
                        // note.
                        if (mSelectedCouponNotes?.text == "") {
                            mSelectedCouponNotes?.text = context.getString(R.string.coupon_applied_automatically_hint)
                            mSelectedCouponNotes?.setTextColor(ContextCompat.getColor(context, R.color.colorLightGray))
                            mSelectedCouponNotes?.visibility = View.VISIBLE
                        }
                    }
                }
            } else {
                // Clearing the validated coupon here keeps the field consistent with the hidden
                // card.
                mValidatedCoupon = null
                mSelectedCouponLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * Tapping the frame opens the pay-in source list in selection mode. Pay-in sources start
     * loading before the coupon views are bound, but the result arrives asynchronously, so those
     * fields are set by the time callbacks run.
     */
    private fun handlePrivatePaymentLayout(root: View) {
        mPayinSourceFrame = root.findViewById(R.id.payin_source_frame)
        mPayinSourceFrame?.setOnClickListener {
            activity?.let { activity ->
                val intent = Intent(activity, PayInSourcesActivity::class.java)
                intent.putExtra("ARGUMENT_PAYIN_SOURCE_SELECTION_MODE", true)
                if (mCurrentSelectedPayinSource == null) {
                    // activate by default if none is selected
                    intent.putExtra("ARGUMENT_SHOULD_ADD_NEW_PAYIN_SOURCE", true)
                }
                payInSourcesActivityResultLauncher.launch(intent)
                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
            }
        }
        removeFocus()
        checkPayInSources()
        mSelectCoupon = root.findViewById(R.id.select_coupon)
        mSelectCoupon?.setOnClickListener {
            openCouponManager()
        }
        mRemoveCouponButton = root.findViewById(R.id.remove_coupon)
        // Passing null routes through updatePricing's removal branch, which hides the card and
        // clears mValidatedCoupon.
        mRemoveCouponButton?.setOnClickListener {
            updatePricing(null)
        }
        mSelectedCouponLayout = root.findViewById(R.id.layout_selected_coupon)
        mSelectedCouponTitle = root.findViewById(R.id.coupon_title)
        mSelectedCouponNotes = root.findViewById(R.id.coupon_notes)
        mSelectedCouponValue = root.findViewById(R.id.coupon_value)
    }

    /**
     * The section is made visible if either feature is on but is never hidden here, so the second
     * call after a team reload can show it but not hide it.
     */
    private fun handleCommercialPaymentLayout(root: View) {
        mWithCostCenter = TeamHelper.featureCostCenters()
        mWithCustomerReference = TeamHelper.featureCustomerReference()
        if (mWithCostCenter == true || mWithCustomerReference == true) {
            mCommercialPaymentRoot?.visibility = View.VISIBLE
        }
        handleCostCenters(root)
        handleCustomerReference(root)
    }

    /**
     * ArrayAdapter displays each item's toString, so returning the name makes the spinner list
     * cost center names while keeping the id.
     */
    protected class CostCenterEntry(val id: Int, val name: String) {
        override fun toString(): String {
            return name
        }
        companion object {
            /**
             * Returns null when there is no context and an empty adapter for a null list. Entries
             * with a null id or a null name are skipped; for example, [{1,"A"}, {null,"B"},
             * {3,null}] yields the single entry A.
             */
            fun fromList(context: Context?, costCenters: List<CostCenter>?): ArrayAdapter<CostCenterEntry>? {
                context ?: return null
                val realCostCenters: List<CostCenter> = costCenters ?: ArrayList(0)
                val costCenterEntries = ArrayList<CostCenterEntry>(realCostCenters.size)
                for (costCenter in realCostCenters) {
                    if (costCenter.id == null) {
                        continue
                    }
                    val costCenterEntry = CostCenterEntry(
                        costCenter.id ?: continue,
                        costCenter.name ?: continue
                    )
                    costCenterEntries.add(costCenterEntry)
                }
                return ArrayAdapter<CostCenterEntry>(context, android.R.layout.simple_spinner_dropdown_item, costCenterEntries)
            }
        }
    }

    /**
     * Reads cost centers from the API's selected team. The flag is downgraded to false when the
     * team or its list is missing, so later reads of mWithCostCenter see false.
     */
    private fun handleCostCenters(root: View) {
        val team = Api.getInstance().selectedTeam
        val costCenters = team?.costCenters
        if (mWithCostCenter == true && costCenters != null) {
            showCostCenters(root, costCenters)
        } else {
            mWithCostCenter = false
        }
    }

    /**
     * With more than one cost center the spinner is shown; with exactly one, a plain label shows
     * its name and the spinner is hidden but still holds the single entry. With an empty list the
     * frame and caption become visible, but neither the spinner's nor the label's visibility is
     * changed.
     */
    private fun showCostCenters(root: View, costCenters: List<CostCenter>) {
        val labelCostCenterView = root.findViewById<TextView>(R.id.cost_center)
        val spinnerLabel = root.findViewById<TextView>(R.id.label_cost_center)
        root.findViewById<View?>(R.id.cost_center_frame)?.visibility = View.VISIBLE
        spinnerLabel?.visibility = View.VISIBLE
        mCostCenterSpinner?.adapter = CostCenterEntry.fromList(context, costCenters)
        if (costCenters.count() > 1) {
            mCostCenterSpinner?.visibility = View.VISIBLE
            labelCostCenterView?.visibility = View.GONE
        } else if (costCenters.count() == 1) {
            mCostCenterSpinner?.visibility = View.GONE
            labelCostCenterView?.visibility = View.VISIBLE
            labelCostCenterView?.text = costCenters[0].name
        }
    }

    /**
     * Nothing is hidden when the feature is off, so the views keep their layout visibility. On
     * Done, focus is moved away and the keyboard is hidden, and returning true consumes the
     * action; any other action returns false and gets default handling.
     */
    private fun handleCustomerReference(root: View) {
        val customerReferenceLayout = root.findViewById<View?>(R.id.customer_reference_layout)
        if (mWithCustomerReference == true) {
            root.findViewById<View?>(R.id.customer_reference_frame)?.visibility = View.VISIBLE
            customerReferenceLayout?.visibility = View.VISIBLE
            mCustomerReference?.setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        removeFocus()
                        KeyboardHelper.hideKeyboard(context, mCustomerReference)
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Does nothing when the fragment is detached or the host is not a ConfirmPurchaseActivity;
     * dismissGlobalProgress below behaves the same way.
     */
    protected fun showGlobalProgress() {
        (activity as? ConfirmPurchaseActivity)?.showGlobalProgress()
    }
    protected fun dismissGlobalProgress() {
        (activity as? ConfirmPurchaseActivity)?.dismissGlobalProgress()
    }
}
