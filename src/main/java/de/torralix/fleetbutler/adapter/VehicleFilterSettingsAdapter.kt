/*
 * Shows vehicle category and car feature filters as a list of checkable rows under sticky section
 * headers. Rows come from mEntries, held by SinglePageAdapter. getHeaderId sorts rows into header
 * groups, and onBindHeaderViewHolder gives each group its title. Tapping a row flips its checkbox,
 * writes the new state back into the entry and passes the entry to mOnItemClickListener.
 * VehicleFilterSettingsItem is Parcelable, and its equality depends only on filter type and id.
 */
package de.torralix.fleetbutler.adapter

import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.models.GraphitiCarFeature
import de.torralix.fleetbutler.models.GraphitiVehicleCategory

/**
 * An adapter for the vehicle filter settings recycler view
 */
class VehicleFilterSettingsAdapter :
        SinglePageAdapter<VehicleFilterSettingsAdapter.VehicleFilterSettingsItem, VehicleFilterSettingsAdapter.ViewHolder>(),
        StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    override fun getItemCount(): Int {
        return mEntries.size
    }

    /**
     * Categories map to id 1 and features to id 2. The sticky header library starts a new header
     * wherever neighbouring rows have different ids, so each type gets a single header only when
     * its entries sit next to each other.
     */
    override fun getHeaderId(position: Int): Long {
        return when(mEntries[position].filterType) {
            EnumVehicleFilterSettingsType.VEHICLE_CATEGORY -> {
                1
            }
            EnumVehicleFilterSettingsType.CAR_FEATURE -> {
                2
            }
        }
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.list_entry_general_header, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder != null) {
            // The root view of the header layout is cast to TextView. If list_entry_general_header
            // had any other root view type, these casts would throw ClassCastException.
            val context = (holder.itemView as TextView).context
            val title = when(mEntries[position].filterType) {
                EnumVehicleFilterSettingsType.VEHICLE_CATEGORY -> {
                    context.getString(R.string.search_vehicle_type_label)
                }
                EnumVehicleFilterSettingsType.CAR_FEATURE -> {
                    context.getString(R.string.search_car_features_label)
                }
            }
            (holder.itemView as TextView).text = title
        }
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_generic_checkbox, parent, false)
        return ViewHolder(view)
    }

    /**
     * The loading row reuses the entry ViewHolder, so its layout goes through the same
     * findViewById lookups.
     */
    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val listEntry = mEntries[position]

        holder.rowTitle?.text = listEntry.filterName
        holder.rowSubtitle?.visibility = View.GONE
        // A null checkedState is shown as unchecked.
        holder.checkbox?.isChecked = listEntry.checkedState ?: false
        // The click listener captures the entry and position from this bind. It flips the visible
        // checkbox first and then copies that state into the entry, so the model always matches
        // the screen.
        holder.frame.setOnClickListener { view ->
            holder.checkbox?.isChecked = !(holder.checkbox?.isChecked ?: false)
            listEntry.checkedState = holder.checkbox?.isChecked
            mEntries[position] = listEntry

            mOnItemClickListener?.onItemClick(
                    view,
                    listEntry
            )
        }
    }

    data class VehicleFilterSettingsItem(
            val filterName: String?,
            var checkedState: Boolean?,
            val filterType: EnumVehicleFilterSettingsType,
            val filterId: Int?
    ) : Parcelable {
        /**
         * The write order is name, a presence flag for checkedState followed by 1 or 0 if present,
         * the enum name, then a presence flag for filterId followed by the id if present. For
         * example, checked with id 7 writes name, 1, 1, "CAR_FEATURE", 1, 7. createFromParcel must
         * read in exactly this order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(filterName)
            if(checkedState == null) {
                parcel.writeInt(0)
            }
            else {
                parcel.writeInt(1)
                parcel.writeInt(if (checkedState!!) 1 else 0)
            }
            parcel.writeString(filterType.name)
            if(filterId == null) {
                parcel.writeInt(0)
            }
            else {
                parcel.writeInt(1)
                parcel.writeInt(filterId)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Items are equal when the type matches and the ids match, and two null ids count as a
         * match. Name and checked state are ignored, so a checked and an unchecked item for the
         * same filter are equal.
         */
        override fun equals(other: Any?): Boolean {
            if(other == null || javaClass != other.javaClass) {
                return false
            }
            val otherObject = other as VehicleFilterSettingsItem

            return (this.filterId == null && otherObject.filterId == null ||
                    this.filterId != null && this.filterId == otherObject.filterId) &&
                    this.filterType == otherObject.filterType
        }

        /**
         * Uses the same fields as equals, so equal items hash alike. A null id adds 0, the same as
         * id 0, which is allowed because hashes may collide.
         */
        override fun hashCode(): Int {
            var result = filterType.hashCode()
            result = 31 * result + (filterId ?: 0)
            return result
        }

        companion object {
            /**
             * Items made from a category start unchecked.
             */
            @JvmStatic
            fun newInstanceFromVehicleCategory(vehicleCategory: GraphitiVehicleCategory): VehicleFilterSettingsItem {
                return VehicleFilterSettingsItem(
                        vehicleCategory.name,
                        false,
                        EnumVehicleFilterSettingsType.VEHICLE_CATEGORY,
                        vehicleCategory.id
                )
            }

            /**
             * Items made from a feature start unchecked.
             */
            @JvmStatic
            fun newInstanceFromCarFeature(carFeature: GraphitiCarFeature): VehicleFilterSettingsItem {
                return VehicleFilterSettingsItem(
                        carFeature.name,
                        false,
                        EnumVehicleFilterSettingsType.CAR_FEATURE,
                        carFeature.id
                )
            }

            /**
             * Collects the id of every given item, whether checked or not. Null ids are skipped
             * and duplicates are kept.
             */
            @JvmStatic
            fun getFilterIdsList(vehicleFilterSettingsItems: ArrayList<VehicleFilterSettingsItem>): ArrayList<Int> {
                val list: MutableList<Int> = mutableListOf()
                vehicleFilterSettingsItems.forEach {
                    if (it.filterId != null) {
                        list.add(it.filterId)
                    }
                }
                return ArrayList<Int>(list)
            }

            @JvmField
            val CREATOR = object : Parcelable.Creator<VehicleFilterSettingsItem> {
                override fun createFromParcel(parcel: Parcel): VehicleFilterSettingsItem {
                    // Kotlin evaluates arguments left to right, so the reads follow
                    // writeToParcel's order. Each presence flag is read first, and the value int
                    // is read only when the flag is nonzero. A missing enum name makes the !!
                    // throw.
                    return VehicleFilterSettingsItem(
                            parcel.readString(),
                            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                            EnumVehicleFilterSettingsType.valueOf(parcel.readString()!!),
                            if (parcel.readInt() != 0) parcel.readInt() else null
                    )
                }
                override fun newArray(size: Int): Array<VehicleFilterSettingsItem?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    enum class EnumVehicleFilterSettingsType {
        VEHICLE_CATEGORY, CAR_FEATURE
    }

    /**
     * frame is declared non-null, while the other views are nullable and are only used through
     * safe calls.
     */
    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val frame: View = itemView.findViewById(R.id.row_frame)
        internal val rowTitle: TextView? = itemView.findViewById(R.id.row_title)
        internal val rowSubtitle: TextView? = itemView.findViewById(R.id.row_subtitle)
        internal val checkbox: AppCompatCheckBox? = itemView.findViewById(R.id.checkbox)
    }
}
