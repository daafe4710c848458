/*
 * Shows FAQ items in a RecyclerView grouped under sticky category headers, and reports taps on an
 * item to an optional listener. Rows come from onCreateViewHolder and onBindViewHolder. The
 * sticky-header library asks getHeaderId for each position, then builds and fills header views
 * through onCreateHeaderViewHolder and onBindHeaderViewHolder. All of these read the same mEntries
 * list, which setEntries replaces as a whole before redrawing. Header and row views share the
 * primary colour background and 16 dp side padding.
 */
package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.FAQHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.models.FAQItem

class FAQOverviewAdapter(
    private var mEntries: ArrayList<FAQItem>,
    private val mListener: OnFAQItemClickListener?
) :
    RecyclerView.Adapter<FAQOverviewAdapter.ViewHolder>(),
    StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Swaps the whole list and redraws every row; no item-level change notifications are sent.
     */
    fun setEntries(entries: ArrayList<FAQItem>) {
        this.mEntries = entries
        notifyDataSetChanged()
    }


    /**
     * Maps the item's category to a fixed id, e.g. start_vehicle gives 1, and every unknown
     * category shares -1. The sticky-header library compares the ids of neighbouring rows, so
     * items of one category share a header only when they sit next to each other.
     */
    override fun getHeaderId(position: Int): Long {
        // Guards the empty list so that position is never used to index it.
        if (mEntries.size == 0)
            return -1
        return when(mEntries[position].category){
            "drive_vehicle" -> 2
            "return_vehicle" -> 3
            "start_vehicle" -> 1
            else -> -1
        }
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.list_entry_general_header, parent, false)

        return object : RecyclerView.ViewHolder(view){

        }
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val entry = mEntries[position]
        (holder?.itemView as TextView?)?.apply {
            text = FAQHelper.getFAQCategoryName(context, entry.category)
            textSize = 18f
            setPadding(PrintHelper.dpToPx(16), PrintHelper.dpToPx(16), PrintHelper.dpToPx(16), PrintHelper.dpToPx(16))
            setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))

        }
    }

    interface OnFAQItemClickListener {
        fun onFAQItemClick(faqItem: FAQItem)
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // group of top level views
        internal val rootView: View?
        internal val title: TextView?

        init {
            rootView = itemView.findViewById(R.id.layout_faq_item)
            title = itemView.findViewById(R.id.faq_title)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder  {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_faq_item, parent, false)
        view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorPrimary))
        view.setPadding(PrintHelper.dpToPx(16), 0, PrintHelper.dpToPx(16), 0)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val faqItem = mEntries[position]

        holder.title?.text = faqItem.title

        // Set again on every bind, replacing the listener from the row's earlier use, so a
        // recycled row always reports the item now bound to it.
        holder.rootView?.setOnClickListener {

            mListener?.onFAQItemClick(faqItem)

        }
    }

    override fun getItemCount(): Int {
        return mEntries.size
    }

}
