/*
 * Adds a third row type, the "+N" tile, to SinglePageAdapter at the position equal to
 * mEntries.size. getItemCount, getItemViewType, onCreateViewHolder and onBindViewHolder must agree
 * on that position. The tile is left out while loading, so it never competes with the loading row
 * for the same slot.
 */
package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler_sdk.models.PublicCar

/**
 * The vehicles of a public team as small tiles with their lowest price. With numberOfMoreVehicles
 * above 0 a last tile "+N" stands for the vehicles not shown.
 */
class PublicCarsAdapter : SinglePageAdapter<PublicCar, PublicCarsAdapter.ViewHolder>() {

    /**
     * Read only when rows are counted and bound, so a new value needs a notify, for example
     * reload(), before the tile appears, disappears or changes.
     */
    var numberOfMoreVehicles: Int = 0

    /**
     * With 5 cars and numberOfMoreVehicles 3 and no loading, there are 6 rows and row 5 is the
     * tile; while loading, the base count is also 6 but row 5 is the loading row.
     */
    override fun getItemCount(): Int = super.getItemCount() + if (numberOfMoreVehicles > 0 && !mIsLoading) 1 else 0

    override fun getItemViewType(position: Int): Int =
        if (position == mEntries.size && !mIsLoading) VIEW_TYPE_MORE else super.getItemViewType(position)

    /**
     * The tile reuses the entry layout, so the bind below hides the image and replaces the price
     * text.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        if (viewType == VIEW_TYPE_MORE) onCreateEntryViewHolder(parent) else super.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_MORE) {
            // INVISIBLE keeps the space the image takes in the layout, unlike GONE.
            holder.image?.visibility = View.INVISIBLE
            holder.price?.text = holder.itemView.context.getString(R.string.public_cars_more_text, numberOfMoreVehicles)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_public_car, parent, false))

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false))

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        holder.image?.visibility = View.VISIBLE
        holder.price?.text = mEntries[position].minimumPricing?.totalToPay?.formatted
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val image: View? = itemView.findViewById(R.id.image)
        internal val price: TextView? = itemView.findViewById(R.id.price)
    }

    companion object {
        /**
         * 2 follows the base class's VIEW_TYPE_ENTRY 0 and VIEW_TYPE_LOADING 1, so the three row
         * types stay distinct.
         */
        private const val VIEW_TYPE_MORE = 2
    }
}
