/*
 * Shows a list of return areas, one row each with the area center's name and address and, when
 * present, a tappable return description. The constructor hands the areas to the SinglePageAdapter
 * base through setEntries and then calls reload. Entry rows and loading rows share one ViewHolder,
 * which is why its fields are nullable. Each bind resets every view it touches, because recycled
 * rows keep the state of the area they last showed. Row taps go to the shared mOnItemClickListener
 * together with that row's Area.
 */
package de.torralix.fleetbutler.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AcknowledgementHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.Area

class ReturnLocationsAdapter(context: Context,
                             returnAreas: List<Area>)
    : SinglePageAdapter<Area, ReturnLocationsAdapter.ViewHolder>() {

    init { loadData(context, returnAreas) }

    /**
     * Entries are set before reload is called, so reload runs against the supplied areas.
     */
    private fun loadData(context: Context, returnAreas: List<Area>) {
        setEntries(returnAreas)
        reload(context, false)
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_return_location, parent, false))
    }

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false))
    }

    override fun onBindEntryViewHolder(viewHolder: ViewHolder, position: Int) {

        val area = mEntries[position]
        val center = area.center

        if(center != null) {

            // The name goes on its own line only if it is non-empty. For a name "Depot" and
            // address "Main St 1" this gives "Depot\nMain St 1"; with no name it gives just "Main
            // St 1", with no leading newline.
            var returnText = StringBuilder()
            if(center.name != null && !center.name.isNullOrEmpty()) returnText.append(center.name)
            returnText.append(if(returnText.isNotEmpty()) "\n" else "").append(PrintHelper.getAddressString(center))
            viewHolder.returnLocationInfo?.text = returnText.toString()

            handleReturnDescription(viewHolder, center.returnDescription)
        }
        else {
            // A row with no center still clears its text and hides the description, so nothing is
            // left over from a recycled row.
            viewHolder.returnLocationInfo?.text = ""
            handleReturnDescription(viewHolder, null)
        }

        viewHolder.returnLocationInfo?.visibility = View.VISIBLE
        // The listener is set again on every bind so that it captures this row's area rather than
        // the one bound earlier.
        viewHolder.parentLayout?.setOnClickListener{
            mOnItemClickListener?.onItemClick(it, area)
        }

    }

    /**
     * A non-empty description shows the description block in a compact form and makes it open a
     * dialog with the full text. A null or empty description hides the whole block.
     */
    private fun handleReturnDescription(viewHolder: ViewHolder?, returnDescription: String?) {

        if(!returnDescription.isNullOrEmpty()) {
            // The icon's top margin is set to zero and the icon is made INVISIBLE, not GONE, so it
            // still takes up its space.
            val iconMargin = (viewHolder?.returnDescriptionIcon!!.layoutParams as ViewGroup.MarginLayoutParams)
            iconMargin.topMargin = 0
            viewHolder?.returnDescriptionIcon!!.layoutParams = iconMargin
            viewHolder?.returnDescriptionIcon!!.visibility = View.INVISIBLE
            viewHolder?.returnDescriptionTitle?.visibility = View.GONE
            viewHolder?.returnDescriptionSeparator?.visibility = View.GONE

            viewHolder?.returnDescriptionLayout?.visibility = View.VISIBLE
            viewHolder?.returnDescription?.text = returnDescription

            viewHolder?.returnDescriptionLayout?.context?.let { ctx ->
                val title = ctx.getString(R.string.location_return_title)
                viewHolder?.returnDescriptionLayout!!.setOnClickListener {
                    // The safe cast passes null when the view's context is not an Activity.
                    AcknowledgementHelper.showAlertDialog(ctx as? Activity, title, returnDescription)
                }
            }
        }
        else viewHolder?.returnDescriptionLayout?.visibility = View.GONE
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val parentLayout: View? = itemView.findViewById(R.id.return_location_frame)
        internal val returnLocationInfo: TextView? = itemView.findViewById(R.id.return_location_info)
        internal val returnDescriptionLayout: View? = itemView.findViewById(R.id.return_handover_layout)
        internal val returnDescriptionIcon: View? = itemView.findViewById(R.id.image_handover_frame)
        internal val returnDescriptionTitle: TextView? = itemView.findViewById(R.id.handover_title)
        internal val returnDescriptionSeparator: View? = itemView.findViewById(R.id.handover_content_separator)
        internal val returnDescription: TextView? = itemView.findViewById(R.id.handover_description)

    }
}
