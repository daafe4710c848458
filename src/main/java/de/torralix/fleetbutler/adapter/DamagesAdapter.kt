/*
 * Shows a fixed list of damages, one row each, with a kind label and, when present, the first
 * image scaled to the screen width. Rows come from mEntries kept by SinglePageAdapter. The entry
 * and loading layouts both use ViewHolder, whose nullable fields let binding skip views a layout
 * lacks.
 */
package de.torralix.fleetbutler.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.ui.SquaredImageView
import de.torralix.fleetbutler_sdk.models.Damage

class DamagesAdapter : SinglePageAdapter<Damage, DamagesAdapter.ViewHolder>() {

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_entry_damage, parent, false)
        return ViewHolder(view)
    }

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_entry_loading, parent, false)
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val entry = mEntries[position]
        // Binding needs a context for resources and image loading; without the root view the row
        // stays unbound.
        val context = holder.rootView?.context ?: return

        // Set damage type text
        PrintHelper.damageKind(context, entry.kind)?.apply {
            holder.damageType?.text = this
        }

        // Set image
        var isSet = false
        entry.images?.firstOrNull()?.url?.let { url ->
            isSet = true
            holder.imageFrame?.visibility = View.VISIBLE
            // This is the display's pixel width less a horizontal margin on each side. For
            // example, if dpToPx gives 1080 and the margin resolves to 48 px, the width is 1080 -
            // 96 = 984.
            val width = PrintHelper.dpToPx(PrintHelper.getDisplayWidth(context, true)) - (context.resources.getDimension(R.dimen.activity_horizontal_margin) * 2).toInt()
            holder.imageView?.layoutParams?.apply {
                this.width = width
            }
            // This is needed so the new width set on the layout params takes effect.
            holder.imageView?.requestLayout()
            PrintHelper.squarePicture(context, url, holder.imageView, width, holder.imageProgressView, true)
        }
        // Hide the frame so a recycled row does not show a previous damage's image.
        if (!isSet) {
            holder.imageFrame?.visibility = View.GONE
        }
    }

    class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView: View? = itemView.findViewById<View>(R.id.layout_damage_item)
        internal val imageFrame: View? = itemView.findViewById<View>(R.id.image_frame)
        internal val imageView: SquaredImageView? = itemView.findViewById(R.id.image)
        internal val imageProgressView: ProgressBar? = itemView.findViewById(R.id.progress)
        internal val damageType: TextView? = itemView.findViewById(R.id.damage_type)
    }
}
