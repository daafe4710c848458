/*
 * Drives a carpool settings screen as a RecyclerView list whose rows are chosen by a list of
 * row-type enum values, grouped under sticky section headers. The row type picks both the layout a
 * holder is inflated from and the bind routine that fills it from the adapter's public fields,
 * such as direction, address, weekdays, time and seats. Taps are passed to an optional listener,
 * except the outward/return choice, which the adapter handles itself by changing direction,
 * swapping in the activity's row list for that direction and redrawing everything. Values the
 * listener's owner changes only appear after the adapter is notified and the rows are rebound.
 */
package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.CarpoolOptionsActivity
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler_sdk.models.EnumCarpoolDirection

/**
 * mEntries starts as the constructor's list and decides item count, view types and header ids. It
 * is replaced only by the direction tap handler. With a null mListener no callbacks are delivered,
 * but the direction rows still work.
 */
class CarpoolOptionsAdapter(entries: List<EnumCarpoolOptionsRowTypes>,
                            private val mListener: CarpoolOptionsListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {


    // Lokale Liste der gebotenen Daten
    var mEntries: List<EnumCarpoolOptionsRowTypes> = entries

    /**
     * Read only by the direction rows: when true they are drawn in the disabled colour and their
     * bind sets no tap handler.
     */
    var mIsInEditMode: Boolean = false
    /**
     * Read only when the switch row is bound, and the adapter never writes it, so a rebind shows
     * whatever value the owner stored last.
     */
    var mSearchIsActivated: Boolean = true
    /**
     * Must agree with mEntries; the direction tap handler sets both together. It also picks which
     * direction row shows the check mark and whether the time row says arrival or departure.
     */
    var mCarpoolDirection: EnumCarpoolDirection = EnumCarpoolDirection.TO_WORK_TRIP
    /**
     * Null shows the placeholder subtitle in the home address row; any other value is shown
     * unchanged.
     */
    var mSelectedHomeAddress: String? = null
    /**
     * Here and for the seat count, only null shows "please select"; an empty string is shown as it
     * is.
     */
    var mSelectedTime: String? = null
    /**
     * Unlike time and seats, blank or whitespace-only text also counts as nothing selected.
     */
    var mSelectedWeekdays: String? = null
    var mSelectedNumberOfSeats: String? = null

    /**
     * Adjacent rows with the same id share one sticky header. For example, outward (2) and return
     * (2) sit under one route header, while weekdays and time both give 4. The when covers every
     * enum value, so it needs no else branch.
     */
    override fun getHeaderId(position: Int): Long {
        return when (mEntries[position]) {
            EnumCarpoolOptionsRowTypes.SEARCH_ACTIVATION_ROW -> 1
            EnumCarpoolOptionsRowTypes.OUTWARD_JOURNEY_SELECTION_ROW, EnumCarpoolOptionsRowTypes.RETURN_JOURNEY_SELECTION_ROW -> 2
            EnumCarpoolOptionsRowTypes.HOME_ADDRESS_SELECTION_ROW, EnumCarpoolOptionsRowTypes.WORK_ADDRESS_SELECTION_ROW -> 3
            EnumCarpoolOptionsRowTypes.WEEKDAYS_SELECTION_ROW, EnumCarpoolOptionsRowTypes.TIME_SELECTION_ROW -> 4
            EnumCarpoolOptionsRowTypes.NUMBER_OF_SEATS_ENTRY_ROW, EnumCarpoolOptionsRowTypes.DELETE_CARPOOL_ROW -> 5
        }
    }

    /**
     * The parent may be null, in which case the inflater gets a null context from parent?.context.
     */
    override fun onCreateHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {

        val headerView = LayoutInflater.from(parent?.context).inflate(R.layout.list_entry_general_header, parent, false)

        // An anonymous holder is enough because the header is a single view with no extra fields
        // to cache.
        return object : RecyclerView.ViewHolder(headerView) {}
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

        if(holder != null) {
            // The cast requires the root of list_entry_general_header to be a TextView; any other
            // root throws here.
            val textView: TextView = holder.itemView as TextView
            val context = textView.context

            // The titles follow the grouping in getHeaderId: both rows of each pair map to the
            // same string. If a row moves to another group, both whens must be changed together.
            val headerString = when (mEntries[position]) {
                EnumCarpoolOptionsRowTypes.SEARCH_ACTIVATION_ROW -> context.getString(R.string.carpool_options_status_header_title)

                EnumCarpoolOptionsRowTypes.OUTWARD_JOURNEY_SELECTION_ROW -> context.getString(R.string.carpool_options_route_header_title)
                EnumCarpoolOptionsRowTypes.RETURN_JOURNEY_SELECTION_ROW -> context.getString(R.string.carpool_options_route_header_title)

                EnumCarpoolOptionsRowTypes.HOME_ADDRESS_SELECTION_ROW -> context.getString(R.string.carpool_options_stops_header_title)
                EnumCarpoolOptionsRowTypes.WORK_ADDRESS_SELECTION_ROW -> context.getString(R.string.carpool_options_stops_header_title)

                EnumCarpoolOptionsRowTypes.WEEKDAYS_SELECTION_ROW -> context.getString(R.string.carpool_options_schedule_header_title)
                EnumCarpoolOptionsRowTypes.TIME_SELECTION_ROW -> context.getString(R.string.carpool_options_schedule_header_title)

                EnumCarpoolOptionsRowTypes.NUMBER_OF_SEATS_ENTRY_ROW -> context.getString(R.string.carpool_options_vehicle_header_title)
                EnumCarpoolOptionsRowTypes.DELETE_CARPOOL_ROW -> context.getString(R.string.carpool_options_vehicle_header_title)
            }

            textView.text = headerString
        }
    }

    /**
     * Follows mEntries, so the count changes when the direction handler swaps the list.
     */
    override fun getItemCount(): Int {
        return mEntries.size
    }

    /**
     * The view type is the enum's typeValue, which onCreateViewHolder and onBindViewHolder match
     * against.
     */
    override fun getItemViewType(position: Int): Int {
        return this.mEntries[position].typeValue
    }

    /**
     * Each typeValue maps to its own factory. Several types share a layout and holder class, and
     * differ only in what their bind call passes.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder{

        return when (viewType) {
            EnumCarpoolOptionsRowTypes.SEARCH_ACTIVATION_ROW.typeValue -> onCreateSearchActivationEntryViewHolder(parent)
            EnumCarpoolOptionsRowTypes.OUTWARD_JOURNEY_SELECTION_ROW.typeValue -> onCreateOutwardJourneySelectionEntryViewHolder(parent)
            EnumCarpoolOptionsRowTypes.RETURN_JOURNEY_SELECTION_ROW.typeValue -> onCreateReturnJourneySelectionEntryViewHolder(parent)
            EnumCarpoolOptionsRowTypes.HOME_ADDRESS_SELECTION_ROW.typeValue -> onCreateHomeAddressSelectionEntryViewHolder(parent)
            EnumCarpoolOptionsRowTypes.WORK_ADDRESS_SELECTION_ROW.typeValue -> onCreateWorkAddressSelectionEntryViewHolder(parent)
            EnumCarpoolOptionsRowTypes.WEEKDAYS_SELECTION_ROW.typeValue -> onCreateWeekdaysSelectionEntryViewHolder(parent)
            EnumCarpoolOptionsRowTypes.TIME_SELECTION_ROW.typeValue -> onCreateTimeSelectionEntryViewHolder(parent)
            EnumCarpoolOptionsRowTypes.NUMBER_OF_SEATS_ENTRY_ROW.typeValue -> onCreateNumberOfSeatsEntryViewHolder(parent)
            EnumCarpoolOptionsRowTypes.DELETE_CARPOOL_ROW.typeValue -> onCreateDeleteCarpoolEntryViewHolder(parent)
            else -> {
                // Default ViewHolder
                val loadingView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_entry_loading, parent, false)
                EmptyViewHolder(loadingView)
            }
        }

    }

    private fun onCreateSearchActivationEntryViewHolder(parent: ViewGroup): GenericSwitchViewHolder{
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_switch, parent, false)
        return GenericSwitchViewHolder(viewHolder)
    }

    /**
     * Outward and return use the same layout and holder; the isOutwardJourney flag in binding
     * makes the difference.
     */
    private fun onCreateOutwardJourneySelectionEntryViewHolder(parent: ViewGroup): GenericCheckMarkSelectionViewHolder{
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_check_mark_selection, parent, false)
        return GenericCheckMarkSelectionViewHolder(viewHolder)
    }

    private fun onCreateReturnJourneySelectionEntryViewHolder(parent: ViewGroup): GenericCheckMarkSelectionViewHolder{
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_check_mark_selection, parent, false)
        return GenericCheckMarkSelectionViewHolder(viewHolder)
    }

    /**
     * Home and work addresses share this layout; isHomeAddress in binding sets the icon, the text
     * and whether the row can be tapped.
     */
    private fun onCreateHomeAddressSelectionEntryViewHolder(parent: ViewGroup): GenericAddressSelectionViewHolder{
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_address_selection, parent, false)
        return GenericAddressSelectionViewHolder(viewHolder)
    }

    private fun onCreateWorkAddressSelectionEntryViewHolder(parent: ViewGroup): GenericAddressSelectionViewHolder{
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_address_selection, parent, false)
        return GenericAddressSelectionViewHolder(viewHolder)
    }

    private fun onCreateWeekdaysSelectionEntryViewHolder(parent: ViewGroup): GenericWeekdaysSelectionViewHolder{
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_weekdays_selection, parent, false)
        return GenericWeekdaysSelectionViewHolder(viewHolder)
    }

    private fun onCreateTimeSelectionEntryViewHolder(parent: ViewGroup): GenericTimeSelectionViewHolder{
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_time_selection, parent, false)
        return GenericTimeSelectionViewHolder(viewHolder)
    }

    private fun onCreateNumberOfSeatsEntryViewHolder(parent: ViewGroup): GenericNumberEntryViewHolder{
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_number_entry, parent, false)
        return GenericNumberEntryViewHolder(viewHolder)
    }

    private fun onCreateDeleteCarpoolEntryViewHolder(parent: ViewGroup): GenericButtonViewHolder{
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_generic_button, parent, false)
        return GenericButtonViewHolder(viewHolder)
    }

    /**
     * The casts rely on RecyclerView handing back a holder created by onCreateViewHolder for the
     * same view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val rowType = getItemViewType(position)

        when (rowType) {
            EnumCarpoolOptionsRowTypes.SEARCH_ACTIVATION_ROW.typeValue -> onBindGenericSwitchViewHolder((holder as GenericSwitchViewHolder))
            // True marks the outward (to work) row, false the return row.
            EnumCarpoolOptionsRowTypes.OUTWARD_JOURNEY_SELECTION_ROW.typeValue -> onBindGenericCheckMarkSelectionViewHolder((holder as GenericCheckMarkSelectionViewHolder), true)
            EnumCarpoolOptionsRowTypes.RETURN_JOURNEY_SELECTION_ROW.typeValue -> onBindGenericCheckMarkSelectionViewHolder((holder as GenericCheckMarkSelectionViewHolder), false)

            // True marks the home address row, false the work address row.
            EnumCarpoolOptionsRowTypes.HOME_ADDRESS_SELECTION_ROW.typeValue -> onBindGenericAddressSelectionViewHolder((holder as GenericAddressSelectionViewHolder), true)
            EnumCarpoolOptionsRowTypes.WORK_ADDRESS_SELECTION_ROW.typeValue -> onBindGenericAddressSelectionViewHolder((holder as GenericAddressSelectionViewHolder), false)

            EnumCarpoolOptionsRowTypes.WEEKDAYS_SELECTION_ROW.typeValue -> onBindGenericWeekdaysSelectionViewHolder((holder as GenericWeekdaysSelectionViewHolder))
            EnumCarpoolOptionsRowTypes.TIME_SELECTION_ROW.typeValue -> onBindGenericTimeSelectionViewHolder((holder as GenericTimeSelectionViewHolder))

            EnumCarpoolOptionsRowTypes.NUMBER_OF_SEATS_ENTRY_ROW.typeValue -> onBindGenericNumberEntryViewHolder((holder as GenericNumberEntryViewHolder))
            EnumCarpoolOptionsRowTypes.DELETE_CARPOOL_ROW.typeValue -> onBindGenericButtonViewHolder((holder as GenericButtonViewHolder))
        }

    }

    /**
     * Binding sets isChecked from mSearchIsActivated. A click listener rather than a
     * checked-change listener is used, so that assignment does not fire the callback.
     */
    private fun onBindGenericSwitchViewHolder(holder: GenericSwitchViewHolder) {

        val context = holder.rowSwitch.context

        holder.rowSwitch.isChecked = mSearchIsActivated
        holder.rowSwitch.text = context.getString(R.string.carpool_options_passenger_search_switch_title)

        // Set action
        holder.rowSwitch.setOnClickListener {
            // Runs after the switch has toggled itself, so isChecked is the new state.
            // mSearchIsActivated is left unchanged here.
            mListener?.onSearchActivationSwitchChanged(holder.rowSwitch.isChecked)
        }
    }

    /**
     * Title, subtitle and check mark depend on which of the two direction rows this is and on
     * mCarpoolDirection.
     */
    private fun onBindGenericCheckMarkSelectionViewHolder(holder: GenericCheckMarkSelectionViewHolder, isOutwardJourney: Boolean) {

        val context = holder.rowTitle.context

        holder.rowTitle.text = if (isOutwardJourney) context.getString(R.string.carpool_options_outward_journey_title) else context.getString(R.string.carpool_options_return_journey_title)
        holder.rowSubtitle.text = if (isOutwardJourney) context.getString(R.string.carpool_options_outward_journey_subtitle) else context.getString(R.string.carpool_options_return_journey_subtitle)

        // Exactly one of the two direction rows shows its check mark: the one matching
        // mCarpoolDirection.
        if (isOutwardJourney) {
            holder.checkMarkIcon.visibility = if (mCarpoolDirection == EnumCarpoolDirection.TO_WORK_TRIP) View.VISIBLE else View.GONE
        }
        else {
            holder.checkMarkIcon.visibility = if (mCarpoolDirection == EnumCarpoolDirection.RETURN_TRIP) View.VISIBLE else View.GONE
        }

        // Edit mode greys out title, subtitle and check mark. Only the non-edit branch attaches a
        // tap handler.
        if (mIsInEditMode) {

            // Farben
            holder.rowTitle.setTextColor(ContextCompat.getColor(context, R.color.colorTextDisabled))
            holder.rowSubtitle.setTextColor(ContextCompat.getColor(context, R.color.colorTextDisabled))
            holder.checkMarkIcon.imageTintList = ContextCompat.getColorStateList(context, R.color.colorTextDisabled)

        } else {

            // Farben
            holder.rowTitle.setTextColor(ContextCompat.getColor(context, R.color.colorTextDark))
            holder.rowSubtitle.setTextColor(ContextCompat.getColor(context, R.color.colorTextLight))
            holder.checkMarkIcon.imageTintList = ContextCompat.getColorStateList(context, R.color.colorAccent)

            // Click-Listener
            holder.frame.setOnClickListener {
                if (holder.checkMarkIcon.visibility == View.GONE) { // Nur reagieren, wenn eine Auswahl noch nicht zutrifft
                    // Example: the direction is TO_WORK_TRIP and the return row is tapped; its
                    // check mark is GONE, so the direction becomes RETURN_TRIP and the return row
                    // list is loaded.
                    mCarpoolDirection = if (isOutwardJourney) EnumCarpoolDirection.TO_WORK_TRIP else EnumCarpoolDirection.RETURN_TRIP

                    when (mCarpoolDirection) {
                        // Both lists come from CarpoolOptionsActivity, and the adapter then reads
                        // its rows from the chosen list.
                        EnumCarpoolDirection.TO_WORK_TRIP -> this.mEntries = CarpoolOptionsActivity.toWorkDirectionRowsList
                        EnumCarpoolDirection.RETURN_TRIP -> this.mEntries  = CarpoolOptionsActivity.returnDirectionRowsList
                    }

                    // A full refresh is needed because the row set, the headers, both check marks
                    // and the time row's title can all change at once.
                    this.notifyDataSetChanged()
                }
            }
        }


    }

    /**
     * Home and work rows differ in title, icon, subtitle source, details arrow and tap behaviour,
     * all chosen by isHomeAddress.
     */
    private fun onBindGenericAddressSelectionViewHolder(holder: GenericAddressSelectionViewHolder, isHomeAddress: Boolean) {

        val context = holder.rowTitle.context

        holder.rowTitle.text = if (isHomeAddress) context.getString(R.string.carpool_options_home_address_title) else context.getString(R.string.carpool_options_work_address_title)
        holder.rowIcon.setImageDrawable(ContextCompat.getDrawable(context, if (isHomeAddress) R.drawable.ic_home else R.drawable.ic_work))
        // The work address always comes from TeamHelper, not from adapter state; the home address
        // falls back to a placeholder while mSelectedHomeAddress is null.
        if (!isHomeAddress) holder.rowSubtitle.text = TeamHelper.getCarpoolingAddress() else holder.rowSubtitle.text = if (mSelectedHomeAddress == null) context.getString(R.string.carpool_options_home_address_subtitle) else mSelectedHomeAddress
        // The details arrow appears only on the home row, the only one that reacts to taps.
        holder.showDetailsIcon.visibility = if (isHomeAddress) View.VISIBLE else View.GONE

        // Click-Listener
        holder.frame.setOnClickListener {
            // A tap on the work address row does nothing.
            if (isHomeAddress) mListener?.onSelectHomeAddressClicked()
        }

    }

    /**
     * The subtitle shows mSelectedWeekdays or a placeholder, and a tap asks the listener to open
     * the weekday choice.
     */
    private fun onBindGenericWeekdaysSelectionViewHolder(holder: GenericWeekdaysSelectionViewHolder) {

        val context = holder.rowTitle.context

        holder.rowTitle.text = context.getString(R.string.carpool_options_weekdays_selection_title)

        // isNullOrBlank treats null, empty and whitespace-only text alike, so all show the
        // placeholder.
        if (this.mSelectedWeekdays.isNullOrBlank()) {
            holder.rowSubtitle.text = context.getString(R.string.common_please_select)
        }
        else {
            holder.rowSubtitle.text = this.mSelectedWeekdays
        }

        // Click-Listener
        holder.frame.setOnClickListener {
            mListener?.onWeekdaysSelectionClicked()
        }

    }

    /**
     * The time row's title depends on direction: arrival time for trips to work, departure time
     * otherwise.
     */
    private fun onBindGenericTimeSelectionViewHolder(holder: GenericTimeSelectionViewHolder) {

        val context = holder.rowTitle.context

        holder.rowTitle.text =
                if (mCarpoolDirection == EnumCarpoolDirection.TO_WORK_TRIP) context.getString(R.string.carpool_options_arrival_time_selection_title)
                else context.getString(R.string.carpool_options_departure_time_selection_title)
        // The value shown is mSelectedTime as stored, so the owner must format it before assigning
        // and then rebind.
        holder.rowValue.text = if (mSelectedTime == null) context.getString(R.string.common_please_select) else mSelectedTime

        // Click-Listener
        holder.frame.setOnClickListener {
            mListener?.onScheduleSelectionCLicked()
        }

    }

    /**
     * The seat count is shown as the stored text; the adapter does no parsing or range checking of
     * it.
     */
    private fun onBindGenericNumberEntryViewHolder(holder: GenericNumberEntryViewHolder) {

        val context = holder.rowTitle.context

        holder.rowTitle.text = context.getString(R.string.carpool_options_seats_number_title)
        holder.rowValue.text = if (mSelectedNumberOfSeats == null) context.getString(R.string.common_please_select) else mSelectedNumberOfSeats

        // Click-Listener
        holder.frame.setOnClickListener {
            mListener?.onNumberOfSeatsClicked()
        }

    }

    /**
     * The delete row is always drawn in red and only reports the tap; any confirmation or deletion
     * is left to the listener.
     */
    private fun onBindGenericButtonViewHolder(holder: GenericButtonViewHolder) {

        val context = holder.rowTitle.context

        holder.rowTitle.text = context.getString(R.string.carpool_options_delete_carpool_button_title)
        holder.rowTitle.setTextColor(ContextCompat.getColor(context, R.color.colorRed))

        holder.frame.setOnClickListener {
            mListener?.onDeleteCarpoolClicked()
        }

    }

    /**
     * These are the callbacks for taps the adapter does not handle itself. Apart from direction,
     * it changes none of its own fields in response, so the implementer must update the fields and
     * notify the adapter.
     */
    interface CarpoolOptionsListener {
        /**
         * Receives the switch state after the tap.
         */
        fun onSearchActivationSwitchChanged(isChecked: Boolean)
        fun onSelectHomeAddressClicked()
        fun onScheduleSelectionCLicked()
        fun onWeekdaysSelectionClicked()
        fun onNumberOfSeatsClicked()
        fun onDeleteCarpoolClicked()
    }

    // region ViewHolder Class Definitions
    inner class GenericSwitchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each holder looks up its views once, when it is created. The inflated layout must
         * contain every listed id, or construction fails.
         */
        internal val rowSwitch: SwitchCompat = itemView.findViewById(R.id.row_switch)
    }

    inner class GenericCheckMarkSelectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * row_frame is the tap target; the check mark's visibility doubles as the "already
         * selected" test in the tap handler.
         */
        internal val frame: View = itemView.findViewById(R.id.row_frame)
        internal val checkMarkIcon: ImageView = itemView.findViewById(R.id.check_mark_icon)
        internal val rowTitle: TextView = itemView.findViewById(R.id.row_title)
        internal val rowSubtitle: TextView = itemView.findViewById(R.id.row_subtitle)
    }

    inner class GenericAddressSelectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val frame: View = itemView.findViewById(R.id.row_frame)
        /**
         * Shown only for the home address row.
         */
        internal val showDetailsIcon: View = itemView.findViewById(R.id.show_details_icon)
        internal val rowTitle: TextView = itemView.findViewById(R.id.row_title)
        internal val rowSubtitle: TextView = itemView.findViewById(R.id.row_subtitle)
        internal val rowIcon: ImageView = itemView.findViewById(R.id.row_icon)
    }

    inner class GenericWeekdaysSelectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val frame: View = itemView.findViewById(R.id.row_frame)
        internal val rowTitle: TextView = itemView.findViewById(R.id.row_title)
        internal val rowSubtitle: TextView = itemView.findViewById(R.id.row_subtitle)
    }

    inner class GenericTimeSelectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val frame: View = itemView.findViewById(R.id.row_frame)
        internal val rowTitle: TextView = itemView.findViewById(R.id.row_title)
        /**
         * Both the time row and the seat row show their value in row_value rather than a subtitle.
         */
        internal val rowValue: TextView = itemView.findViewById(R.id.row_value)
    }

    inner class GenericNumberEntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val frame: View = itemView.findViewById(R.id.row_frame)
        internal val rowTitle: TextView = itemView.findViewById(R.id.row_title)
        internal val rowValue: TextView = itemView.findViewById(R.id.row_value)
    }

    inner class GenericButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val frame: View = itemView.findViewById(R.id.row_frame)
        internal val rowTitle: TextView = itemView.findViewById(R.id.row_title)
    }

    /**
     * Holds the loading layout from the fallback branch of onCreateViewHolder; nothing is bound to
     * it.
     */
    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    // endregion

    // region Enums
    enum class EnumCarpoolOptionsRowTypes(val typeValue: Int) {
        /**
         * typeValue doubles as the RecyclerView view type, so values must stay unique. Header
         * grouping is defined separately in getHeaderId and does not use these numbers.
         */
        SEARCH_ACTIVATION_ROW(1),
        OUTWARD_JOURNEY_SELECTION_ROW(2),
        RETURN_JOURNEY_SELECTION_ROW(3),
        HOME_ADDRESS_SELECTION_ROW(4),
        WORK_ADDRESS_SELECTION_ROW(5),
        WEEKDAYS_SELECTION_ROW(6),
        TIME_SELECTION_ROW(7),
        NUMBER_OF_SEATS_ENTRY_ROW(8),
        DELETE_CARPOOL_ROW(9)
    }
    // endregion

}
