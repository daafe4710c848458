package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler_sdk.models.Person

/**
 * Only the member whose id equals familyOrganizerId shows the info line.
 */
class FamilyMembersAdapter(private val familyOrganizerId: Int?) : SinglePageAdapter<Person, FamilyMembersAdapter.ViewHolder>() {

    /**
     * Provide a reference to the views for each data item.
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder.
     */
    class ViewHolder
    /**
     * Entry rows and loading rows share this holder. findViewById returns null for ids missing
     * from a layout, which is why every field is nullable.
     */
    internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // group of top level views
        internal val rootView: View?
        internal val memberName: TextView?
        internal val memberInfo: TextView?
        internal val memberMoreOptions: ImageButton?

        init {
            rootView = itemView.findViewById(R.id.layout_family_member_item)
            memberName = itemView.findViewById(R.id.family_member_name)
            memberInfo = itemView.findViewById(R.id.family_member_info)
            memberMoreOptions = itemView.findViewById(R.id.member_more_options)
        }
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_family_member, parent, false)
        return ViewHolder(view)
    }

    /**
     * The loading layout lacks the member ids, so every field of this holder stays null.
     */
    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val person = mEntries[position]

        holder.memberName?.text = person.fullName
        // The visibility is set on every bind, so a recycled row never keeps the organizer marker
        // of a previous member.
        holder.memberInfo?.visibility  = if(familyOrganizerId == person.id) View.VISIBLE else View.GONE
        // The more-options button is hidden for every member.
        holder.memberMoreOptions?.visibility = View.GONE

    }


}
