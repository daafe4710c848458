/*
 * Lists comparable insurances, one card per entry, and hands an insurance's attachment to an
 * optional listener when its details button is tapped. onBindViewHolder fills each card from one
 * entry. It shows or hides the icon, kind title, deductible, description and details button
 * depending on whether the data for each is present. PrintHelper supplies the icon, title and
 * description text. The entry list is fixed at construction, and the adapter offers no way to
 * replace it.
 */
package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.CarHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.Attachment

class InsuranceDetailsAdapter(private val mEntries: java.util.ArrayList<CarHelper.ComparableInsurance>, private val mListener: OnAttachmentClickListener?) :
    RecyclerView.Adapter<InsuranceDetailsAdapter.ViewHolder>() {

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These are non-null properties, so if list_entry_insurance lacks one of these ids,
         * creating the holder fails with an exception.
         */
        internal val image: ImageView = itemView.findViewById(R.id.image)
        internal val kindText: TextView = itemView.findViewById(R.id.kind)
        internal val deductible: TextView = itemView.findViewById(R.id.deductible)
        internal val descriptionText: TextView = itemView.findViewById(R.id.description)
        internal val showDetails: Button = itemView.findViewById(R.id.attachment)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_insurance, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val insurance = mEntries[position]

        // Assign image based on kind
        val ctx = holder.image.context
        val drawable = PrintHelper.getInsuranceKindDrawable(ctx, insurance.kind)
        // Each optional view sets its visibility in both branches, because a recycled holder may
        // still carry the state of an earlier entry. A null drawable means this kind has no icon.
        if(drawable != null){
            holder.image.visibility = View.VISIBLE
            holder.image.setImageDrawable(drawable)
        }else{
            holder.image.visibility = View.GONE
        }

        // title
        holder.kindText.text = PrintHelper.insuranceKind(ctx, insurance.kind)

        // deductible
        val deductible = insurance.deductibleValue
        // The line is shown only when cents is non-null and non-zero and a formatted string
        // exists, so a deductible of 0 cents hides it.
        if(deductible?.cents != null && (deductible.cents == null || deductible.cents != 0) && deductible.formatted != null){
            holder.deductible.visibility = View.VISIBLE
            holder.deductible.text = ctx.getString(R.string.insurance_deductible_label, deductible.formatted)
        }else{
            holder.deductible.visibility = View.GONE
        }

        // description
        val description = PrintHelper.insuranceDescription(ctx, insurance)
        if(description != null){
            holder.descriptionText.visibility = View.VISIBLE
            holder.descriptionText.text = description
        }else{
            holder.descriptionText.visibility = View.GONE
        }

        // details
        val attachment = insurance.attachment
        // The button appears only when the attachment has a url.
        if(attachment?.url != null){
            holder.showDetails.visibility = View.VISIBLE
        }else{
            holder.showDetails.visibility = View.GONE
        }

        // The click passes the attachment object itself; with no listener or no attachment, the
        // tap does nothing.
        holder.showDetails.setOnClickListener {
            if(mListener != null && attachment != null){
                mListener.onAttachmentClick(attachment)
            }
        }
    }

    override fun getItemCount(): Int {
        return mEntries.size
    }

    interface OnAttachmentClickListener {
        fun onAttachmentClick(attachment: Attachment)
    }

}
