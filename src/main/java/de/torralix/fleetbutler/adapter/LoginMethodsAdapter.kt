/*
 * Shows login methods as a list of buttons, each labelled with its method's title and coloured
 * from the method's hex colour or the primary colour. It builds on SinglePageAdapter: the init
 * block stores the given methods as entries and calls reload, and the base class's
 * mOnItemClickListener receives taps. Entry and loading rows use the same ViewHolder type, whose
 * button is null when the inflated layout has no action_button.
 */
package de.torralix.fleetbutler.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.LoginMethodsHelper

class LoginMethodsAdapter(context: Context, bookingActions: List<LoginMethodsHelper.LoginMethod>) : SinglePageAdapter<LoginMethodsHelper.LoginMethod, LoginMethodsAdapter.ViewHolder>() {
    /**
     * Provide a reference to the views for each data item.
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val loginMethodButton: MaterialButton?

        init {
            loginMethodButton = itemView.findViewById(R.id.action_button)
        }
    }

    private fun loadData(context: Context, loginMethods: List<LoginMethodsHelper.LoginMethod>) {
        setEntries(loginMethods)
        reload(context, false)
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_button, parent, false)
        return ViewHolder(v)
    }

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val method = mEntries[position]

        // Leaves the row unbound when the layout has no button. After this line, the smart cast
        // lets later lines use the button without null checks.
        val context = holder.loginMethodButton?.context ?: return

        holder.loginMethodButton.text = method.title
        // A hex string such as "#FF0000" is parsed with Color.parseColor, which throws
        // IllegalArgumentException for a string it cannot read. A null hex falls through the elvis
        // to the primary colour.
        method?.backgroundColorHex?.also {
            holder.loginMethodButton.setBackgroundColor(Color.parseColor(it))
        } ?: holder.loginMethodButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))


        holder.loginMethodButton.setOnClickListener { view ->

            mOnItemClickListener?.also {
                it.onItemClick(view, method)
            }
        }

    }

    /**
     * Runs during construction, so the entries are set before the adapter is attached; the context
     * is used only here and is not stored.
     */
    init {
        loadData(context, bookingActions)
    }
}
