/*
 * Fetches a car's tariff once, at construction, and turns it into a flat list of TariffSlot rows
 * for a RecyclerView with sticky headers. The API's tariff slots get a base fee row at the front
 * and a kilometer price row at the end. If a pricing with details is passed in, a second block is
 * appended: base fee, one row per detail, kilometer charge, minimum charge adjustment and a sum
 * row. mPricingDetailsStartIndex marks where that block starts, and the header methods use it to
 * split rows into two groups. The finished list goes to SinglePageAdapter through setEntries and
 * reload.
 */
package de.torralix.fleetbutler.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Currency
import de.torralix.fleetbutler_sdk.models.Pricing
import de.torralix.fleetbutler_sdk.models.Tariff
import de.torralix.fleetbutler_sdk.models.TariffSlot

import org.json.JSONObject

/**
 * A specific adapter class for the list of car tariff slots of a single car
 */
class TariffSlotsAdapter(context: Context, carId: String, isPrivate: Boolean, private val mPricing: Pricing?) : SinglePageAdapter<TariffSlot, TariffSlotsAdapter.ViewHolder>(), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Position of the first pricing row, or -1 when there is no pricing block; it is set only in
     * the success callback, so until then every row falls under the first header.
     */
    var mPricingDetailsStartIndex = -1
    /**
     * Copied from the loaded tariff and read only when the second header's explanation text is
     * built.
     */
    var mMinimalChargeValue: Currency? = null

    init {
        // These property initializers run before this init block because they are declared first,
        // so the callback's later writes to them are not overwritten.
        loadData(context, carId, isPrivate, mPricing)
    }

    /**
     * Load list of tariff slots and append pricing details if there are any
     *
     * @param context A context
     * @param carId The car's id
     * @param isPrivate Whether to load the private tariff
     * @param pricing A pricing to preview tariff
     */
    private fun loadData(context: Context, carId: String, isPrivate: Boolean, pricing: Pricing?) {
        val params = Api.ParamsForGetCarTariffBuilder()
        params.setIsPrivate(isPrivate)
        Api.getInstance().getCarTariff(context, carId, params, object : BasicCallback<Tariff>(context) {
            override fun success(success: Tariff) {
                super.success(success)
                mMinimalChargeValue = success.minimalChargeValue
                // A base fee row is added only for a positive cents value; it goes in at index 0
                // so it leads the tariff rows.
                if (success.baseFee != null && success.baseFee!!.cents != null && success.baseFee!!.cents!! > 0) {
                    val baseFeeSlot = TariffSlot()
                    baseFeeSlot.title = context.getString(R.string.tariff_slot_base_fee)
                    baseFeeSlot.toPayPerUnit = success.baseFee
                    // The API may deliver no slot list, so one is created before the first insert.
                    if (success.tariffSlots == null) {
                        success.tariffSlots = ArrayList()
                    }
                    success.tariffSlots!!.add(0, baseFeeSlot)
                }
                // The kilometer row is appended after the API slots whenever a per-km price
                // exists, even a zero one.
                if (success.toPayPerKm != null) {
                    val kmSlot = TariffSlot()
                    kmSlot.title = context.getString(R.string.tariff_slot_kilometer_price)
                    kmSlot.toPayPerUnit = success.toPayPerKm
                    if (success.tariffSlots == null) {
                        success.tariffSlots = ArrayList()
                    }
                    success.tariffSlots!!.add(kmSlot)
                }
                if (pricing != null) {
                    if (pricing.details != null) {
                        // The pricing block starts right after the tariff rows; for example a base
                        // fee, three API slots and a km row give index 5, while a missing list
                        // gives 0.
                        mPricingDetailsStartIndex = when (success.tariffSlots == null) {
                            true -> 0
                            false -> success.tariffSlots!!.size
                        }
                        if (success.tariffSlots == null) {
                            success.tariffSlots = ArrayList()
                        }
                        if (pricing.baseFee != null && pricing.baseFee!!.cents != null && pricing.baseFee!!.cents!! > 0) {
                            val baseFeeSlot = TariffSlot()
                            baseFeeSlot.title = context.getString(R.string.tariff_slot_base_fee)
                            baseFeeSlot.toPayPerUnit = pricing.baseFee
                            success.tariffSlots!!.add(baseFeeSlot)
                        }
                        // Each detail row is titled with its count, name and per-unit price in
                        // parentheses, and shows the line total as its price.
                        for (pricingSlot in pricing.details) {
                            val tariffSlot = TariffSlot()
                            tariffSlot.title = pricingSlot.count.toString() + "x " + pricingSlot.title + " (" + pricingSlot.toPayPerUnit?.formatted + ")"
                            tariffSlot.kmIncluded = pricingSlot.kmIncludedPerUnit
                            tariffSlot.toPayPerUnit = pricingSlot.total
                            if (success.tariffSlots != null) {
                                success.tariffSlots!!.add(tariffSlot)
                            }
                        }
                        // No kilometer charge row is added when the km count is null or zero.
                        if (pricing.kmToCharge != null && pricing.kmToCharge != 0) {
                            val kmChargeSlot = TariffSlot()
                            kmChargeSlot.title = pricing.kmToCharge.toString() + "x " + context.getString(R.string.tariff_slot_kilometer_price)
                            kmChargeSlot.toPayPerUnit = pricing.kmCharge
                            if (success.tariffSlots != null) {
                                success.tariffSlots!!.add(kmChargeSlot)
                            }
                        }
                        if (pricing.minimalValueAdjustmentCharge != null && pricing.minimalValueAdjustmentCharge!!.cents != 0) {
                            val minimalValueAdjustmentCharge = TariffSlot()
                            minimalValueAdjustmentCharge.title = context.getString(R.string.booking_pricing_minimum_charge_value_title)
                            minimalValueAdjustmentCharge.toPayPerUnit = pricing.minimalValueAdjustmentCharge
                            if (success.tariffSlots != null) {
                                success.tariffSlots!!.add(minimalValueAdjustmentCharge)
                            }
                        }
                        // The sum row is always added when details exist, showing the total and
                        // the included km computed by PrintHelper.
                        val sumSlot = TariffSlot()
                        sumSlot.title = context.getString(R.string.booking_costs_sum_label)
                        sumSlot.toPayPerUnit = pricing.totalToPay
                        sumSlot.kmIncluded = PrintHelper.getIncludedKm(pricing)
                        if (success.tariffSlots != null) {
                            success.tariffSlots!!.add(sumSlot)
                        }
                    }
                }
                // Without a pricing or its details, the list holds only the tariff rows and the
                // start index stays -1.
                setEntries(success.tariffSlots)
                reload(context, false)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                // After BasicCallback's own handling, the error goes to the base adapter's failure
                // handling.
                onFailure(context, error, json)
            }
        })
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_tariff_slot, parent, false)
        return ViewHolder(view)
    }

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        // The position is used directly as an index into mEntries, so it must be an entry position
        // and not a loading row.
        val tariffSlot = mEntries!![position]
        // If the title view is missing, the row is left unbound.
        val context = holder.slotTitle?.context
                ?: return
        holder.slotTitle!!.text = tariffSlot.title
        holder.slotConstraints?.text = tariffSlot.constraints
        // Constraints are hidden when they are null or empty, so the row does not keep empty
        // space.
        holder.slotConstraints?.visibility = when (TextUtils.isEmpty(holder.slotConstraints?.text)) {
            true -> View.GONE
            false -> View.VISIBLE
        }
        // The per-unit price is preferred; the hourly price is only a fallback.
        val price: Currency? = tariffSlot.toPayPerUnit ?: tariffSlot.toPayPerHour
        holder.slotPrice?.text = price?.formatted

        // Included km appear only when the preview pricing has a non-zero per-km charge and the
        // slot includes non-zero km; with no pricing passed in, they are hidden on every row.
        if ((mPricing?.toPayPerKm?.cents ?: 0) != 0 && (tariffSlot.kmIncluded ?: 0) != 0) {
            tariffSlot.kmIncluded?.let {
                holder.slotIncludedKm?.text = context.getString(R.string.pricing_km_included_short_label, it)
                holder.slotIncludedKm?.visibility = View.VISIBLE
            }
        } else {
            holder.slotIncludedKm?.visibility = View.GONE
        }
    }

    /**
     * The views are nullable because this holder class also wraps the loading layout.
     */
    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val slotTitle: TextView? = itemView.findViewById(R.id.slot_title)
        internal val slotConstraints: TextView? = itemView.findViewById(R.id.slot_constraints)
        internal val slotPrice: TextView? = itemView.findViewById(R.id.slot_price)
        internal val slotIncludedKm: TextView? = itemView.findViewById(R.id.slot_km)
    }

    /**
     * Header ids group rows; with a start index of 5, positions 0 to 4 get id 1 and positions 5
     * and up get id 2.
     */
    override fun getHeaderId(position: Int): Long {
        if (mPricingDetailsStartIndex == -1 || position < mPricingDetailsStartIndex) {
            return 1
        }
        return 2
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_calculated_tariffs_header, parent, false)
        // The header holder stays anonymous because onBindHeaderViewHolder looks up its views on
        // every bind.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val headerView = holder.itemView
        val headerTitle = headerView.findViewById<View>(R.id.header_title) as TextView
        val headerExplanation = headerView.findViewById<View>(R.id.header_info_text) as TextView
        // This uses the same test as getHeaderId, so each header's text matches the group of its
        // rows.
        if (mPricingDetailsStartIndex == -1 || position < mPricingDetailsStartIndex) {
            headerExplanation.visibility = View.GONE
            val title: String? = headerView.context?.getString(R.string.tariffs_available_title)
            headerTitle.text = title
        } else {
            headerExplanation.visibility = View.VISIBLE
            val title: String = headerView.context?.getString(R.string.booking_calculated_tariffs_title)
                    ?: ""
            var explanation: String = headerView.context?.getString(R.string.booking_calculated_tariffs_info_text)
                    ?: ""
            // A line about the minimum charge is added only for a non-zero minimal charge value,
            // on a new line after the general explanation.
            if (mMinimalChargeValue != null && mMinimalChargeValue!!.cents != 0) {
                var explanationPart2 = ""
                headerView.context?.let {
                    explanationPart2 = it.getString(R.string.booking_pricing_minimum_charge_value_info, mMinimalChargeValue!!.formatted)
                }
                explanation += "\n$explanationPart2"
            }
            headerTitle.text = title
            headerExplanation.text = explanation
        }
    }
}
