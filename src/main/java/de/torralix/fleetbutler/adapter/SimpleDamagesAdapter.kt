/*
 * Uses PaginatedAdapter but finishes in a single request. loadPage ignores the page number and
 * reports no pagination, so onSuccess marks the list complete and reaching the end requests
 * nothing more. Damages from every category's locations come first, followed by those listed on
 * the protocol itself. A row shows the damage kind, or the description as a fallback, and a square
 * photo the width of the row when the damage has an image.
 */
package de.torralix.fleetbutler.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.ui.SquaredImageView
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Damage
import de.torralix.fleetbutler_sdk.models.DamageProtocol
import org.json.JSONObject

/**
 * The known damages of a booking's vehicle as one flat list (the flow without damage categories).
 * They come from the booking's damage protocol in one page.
 */
class SimpleDamagesAdapter(private val mBooking: Booking?) : PaginatedAdapter<Damage, SimpleDamagesAdapter.ViewHolder>() {

    override fun loadPage(context: Context, page: Int) {
        // Without a booking id, an empty success is reported at once, ending loading and showing
        // the empty state instead of leaving the loading row up.
        val bookingId = mBooking?.id ?: return onSuccess(null, null)
        Api.getInstance().getDamageProtocol(context, bookingId, object : BasicCallback<DamageProtocol>(context) {
            override fun success(result: DamageProtocol?) {
                super.success(result)
                // Two categories whose locations hold 2 and 1 damages, plus 1 damage on the
                // protocol, give 4 rows in that order; null category, location or damage lists
                // count as empty.
                val damages = result?.categories.orEmpty().flatMap { it.locations.orEmpty() }.flatMap { it.damages.orEmpty() } + result?.damages.orEmpty()
                // With null pagination onSuccess moves mCurrentPage from 0 to 1 and sets
                // mHasMorePages false.
                onSuccess(damages, null)
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                onFailure(context, error, json)
            }
        })
    }

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_damage, parent, false))
    }

    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_entry_loading, parent, false))
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        val entry = mEntries[position]
        val context = holder.itemView.context
        // A kind without a printable label falls back to the damage's free-text description.
        holder.damageType?.text = PrintHelper.damageKind(context, entry.kind) ?: entry.description
        val url = entry.images?.firstOrNull()?.url
        // Set on every bind, so a recycled row that showed a photo hides its frame for a damage
        // without one.
        holder.imageFrame?.visibility = if (url == null) View.GONE else View.VISIBLE
        if (url != null) {
            // The photo takes the row's width: the display width less both horizontal margins.
            val width = PrintHelper.dpToPx(PrintHelper.getDisplayWidth(context, true)) - (context.resources.getDimension(R.dimen.activity_horizontal_margin) * 2).toInt()
            // The width is set on the view and followed by requestLayout() so the change takes
            // effect. Example: 360 dp at density 3 gives 1080 px, and with 48 px margins the photo
            // is 1080 - 96 = 984 px wide.
            holder.imageView?.layoutParams?.width = width
            holder.imageView?.requestLayout()
            PrintHelper.squarePicture(context, url, holder.imageView, width, holder.imageProgressView, true)
        }
        // The click hands over the damage itself, read from mEntries when the row is bound.
        holder.itemView.setOnClickListener { mOnItemClickListener?.onItemClick(it, entry) }
    }

    class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val imageFrame: View? = itemView.findViewById(R.id.image_frame)
        internal val imageView: SquaredImageView? = itemView.findViewById(R.id.image)
        internal val imageProgressView: ProgressBar? = itemView.findViewById(R.id.progress)
        internal val damageType: TextView? = itemView.findViewById(R.id.damage_type)
    }
}
