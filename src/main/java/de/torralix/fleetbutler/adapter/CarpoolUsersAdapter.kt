/*
 * Renders the members of a carpool as list rows showing name, role and, depending on the viewer's
 * role, a more-options button, an info line and an answer-request button. When the viewer is the
 * driver, pending members get the answer controls. For other viewers, the options button is hidden
 * for themselves and for members without a phone number. Row clicks go to the listener inherited
 * from SinglePageAdapter, and option-button clicks go to this adapter's own listener. Entry rows
 * and loading rows share one ViewHolder type.
 */
package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.CarpoolUser
import de.torralix.fleetbutler_sdk.models.EnumCarpoolUserRole

class CarpoolUsersAdapter(
        private val mCurrentCarpoolUserRole: EnumCarpoolUserRole?
) : SinglePageAdapter<CarpoolUser, CarpoolUsersAdapter.ViewHolder>() {
    /**
     * Callback for the per-row options button; it receives the clicked view and the member bound
     * to that row.
     */
    fun interface OnItemOptionsClickListener {
        fun onItemOptionsClick(view: View, item: CarpoolUser)
    }

    /**
     * Null until it is set; option clicks made before then are ignored.
     */
    private var mOnItemOptionsClickListener: OnItemOptionsClickListener? = null

    fun setOnItemOptionsClickListener(listener: OnItemOptionsClickListener) {
        mOnItemOptionsClickListener = listener
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.list_entry_carpool_user, parent, false)
        return ViewHolder(view)
    }

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val carpoolUser = mEntries[position]
        // The context comes from the name view; without it the row stays unbound.
        val context = holder.carpoolUserName?.context ?: return

        // Basic info: name, role
        holder.carpoolUserName?.text = carpoolUser.name
        holder.carpoolUserRole?.visibility = View.GONE
        // The role label is shown only when the helper returns a non-null description, so roles
        // without text leave the label hidden.
        val roleDescription = PrintHelper.carpoolUserRole(context, carpoolUser.userRole)
        if (roleDescription != null) {
            holder.carpoolUserRole?.visibility = View.VISIBLE
            holder.carpoolUserRole?.text = roleDescription
        }

        // More options
        holder.carpoolUserMoreOptions?.visibility = View.VISIBLE
        // The options button, info line and answer button are reset before the role checks, so
        // recycled rows start from a known state.
        holder.carpoolUserInfo?.visibility = View.GONE
        holder.carpoolRequestAnswer?.visibility = View.GONE
        if (mCurrentCarpoolUserRole == EnumCarpoolUserRole.DRIVER) {
            when (carpoolUser.userRole) {
                // INVISIBLE instead of GONE keeps the button's space, so rows stay aligned even
                // when the button is hidden.
                EnumCarpoolUserRole.DRIVER -> holder.carpoolUserMoreOptions?.visibility = View.INVISIBLE
                EnumCarpoolUserRole.PENDING -> {
                    holder.carpoolUserMoreOptions?.visibility = View.INVISIBLE
                    holder.carpoolUserInfo?.visibility = View.VISIBLE
                    holder.carpoolUserInfo?.text =
                            context.getString(R.string.carpool_details_pending_passenger_info_label)
                    holder.carpoolRequestAnswer?.visibility = View.VISIBLE
                    holder.carpoolRequestAnswer?.text =
                            context.getString(R.string.carpool_details_answer_request_button)
                }
                // Single-trip requests get the answer button but no pending info line, unless the
                // one-time check below adds one.
                EnumCarpoolUserRole.PENDING_SINGLE_TRIP -> {
                    holder.carpoolUserMoreOptions?.visibility = View.INVISIBLE
                    holder.carpoolRequestAnswer?.visibility = View.VISIBLE
                    holder.carpoolRequestAnswer?.text =
                            context.getString(R.string.carpool_details_answer_request_button)
                }
                else -> {
                }
            }
            // This runs after the role switch and overwrites the info text, so a pending one-time
            // member shows the one-trip title rather than the pending label.
            if (carpoolUser.isOneTimeTrip == true) {
                holder.carpoolUserInfo?.visibility = View.VISIBLE
                holder.carpoolUserInfo?.text = context.getString(R.string.carpool_join_one_trip_title)
            }
        } else {
            // Don't show calling options for self or users not providing a phone number
            val user = Api.getInstance().currentUser
            // The current user comes from the Api singleton; if it is null, only the phone check
            // can hide the button.
            if (user?.id == carpoolUser.id || carpoolUser.phone.isNullOrBlank()) {
                holder.carpoolUserMoreOptions?.visibility = View.INVISIBLE
            }
            // Non-drivers never see the info line or the answer button.
            holder.carpoolUserInfo?.visibility = View.GONE
            holder.carpoolRequestAnswer?.visibility = View.GONE
        }

        // Click handlers
        holder.carpoolUserMoreOptions?.setOnClickListener { v ->
            mOnItemOptionsClickListener?.onItemOptionsClick(
                    v,
                    carpoolUser
            )
        }
        // The whole row reports the bound member to the item listener, separately from the options
        // button.
        holder.rootView?.setOnClickListener { v ->
            mOnItemClickListener?.onItemClick(
                    v,
                    carpoolUser
            )
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView: View? = itemView.findViewById(R.id.layout_carpool_user_item)
        internal val carpoolUserName: TextView? = itemView.findViewById(R.id.carpool_user_name) // Name
        internal val carpoolUserRole: TextView? = itemView.findViewById(R.id.carpool_user_role) // Role
        internal val carpoolUserMoreOptions: ImageButton? =
                itemView.findViewById(R.id.carpool_user_more_options)

        // Pending request
        internal val carpoolUserInfo: TextView? = itemView.findViewById(R.id.carpool_user_info)
        /**
         * This field is a TextView, so the answer control only needs a text and a visibility.
         */
        internal val carpoolRequestAnswer: TextView? = itemView.findViewById(R.id.answer_button)
    }
}
