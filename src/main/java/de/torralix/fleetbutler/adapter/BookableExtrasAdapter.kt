/*
 * Shows a list of bookable extras in one of two modes: in edit mode each row has a switch that
 * adds or removes the extra's id from selectedBookableExtras, and in view mode the switch is
 * hidden and a check icon is shown. Each bind first resets the row's description, show-more label
 * and row click, because rows are recycled. When a description is shown, a posted check runs after
 * layout. If the text is cut off, that check sends row clicks to mListener instead of toggling the
 * switch. Checked changes also go to the base adapter's mOnItemClickListener.
 */
package de.torralix.fleetbutler.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.extensions.isEllipsized
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.BookableExtra

/**
 * The adapter to display [BookableExtra]s that can either be edited or just viewed.
 * @param mIsEditMode true if extras can be selected, false if booked extras should just be displayed.
 * @param mShowDescription true if the description of the extra should be displayed.
 * @param mListener a listener notified when a truncated description is clicked.
 */
class BookableExtrasAdapter(
        private var mIsEditMode: Boolean = true,
        private var mShowDescription: Boolean = true,
        private val mListener: BookableExtraListener? = null
) : SinglePageAdapter<BookableExtra, BookableExtrasAdapter.ViewHolder>() {

    /**
     * Ids of the extras whose switch is on. Binding reads it to restore switch state, so a
     * selection survives scrolling and rebinding. Extras with a null id never enter it.
     */
    var selectedBookableExtras = arrayListOf<Int>()

    override fun onCreateEntryViewHolder(parent: ViewGroup): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(
                        R.layout.list_entry_generic_option_switch,
                        parent,
                        false
                )
        return ViewHolder(view)
    }

    /**
     * Loading rows reuse the entry ViewHolder class, so its fields for ids missing from this
     * layout come back null; binding uses safe calls for that reason.
     */
    override fun onCreateLoadingViewHolder(parent: ViewGroup): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(
                        R.layout.list_entry_loading,
                        parent,
                        false
                )
        return ViewHolder(view)
    }

    override fun onBindEntryViewHolder(holder: ViewHolder, position: Int) {
        // Rows without a row_frame view are left unbound.
        val context = holder.rootView?.context ?: return
        val extra = mEntries[position]


        holder.bookableExtraTitle?.text = extra.name
        holder.bookableExtraSubtitle?.text = PrintHelper.getBookableExtraTariff(extra.tariff)
        holder.bookableExtraIcon?.setImageDrawable(
                ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_add_white_24dp
                )
        )
        // A recycled row may still show the previous extra's description, show-more label or
        // truncation click handler, so all three are reset before anything else.
        holder.bookableExtraDescription?.visibility = View.GONE
        holder.bookableExtraDescriptionShowMore?.visibility = View.GONE
        // In edit mode, flipping the switch from a row click fires the checked-change listener set
        // below, just as touching the switch does.
        holder.rootView?.setOnClickListener { holder.bookableExtraSwitch?.let { it.isChecked = !it.isChecked } }
        if (extra.description != null && mShowDescription) {
            holder.bookableExtraDescription?.text = extra.description
            holder.bookableExtraDescription?.visibility = View.VISIBLE
            // The three-line limit with an end ellipsis is what handleDescriptionTruncation tests
            // afterwards.
            holder.bookableExtraDescription?.maxLines = 3
            holder.bookableExtraDescription?.ellipsize = TextUtils.TruncateAt.END
            handleDescriptionTruncation(holder, extra)
        }

        if (mIsEditMode) {
            holder.rootView.isClickable = true
            // The old listener must be removed before isChecked is restored. Otherwise the
            // listener from the extra this row last showed would fire, changing the selection for
            // the wrong id and calling onItemClick.
            holder.bookableExtraSwitch?.setOnCheckedChangeListener(null)
            holder.bookableExtraSwitch?.isChecked = selectedBookableExtras.contains(extra.id)
            // The contains checks keep the list free of duplicates. For an extra with a null id
            // the selection is unchanged, but onItemClick is still called.
            holder.bookableExtraSwitch?.setOnCheckedChangeListener { compoundButton, isChecked ->
                extra.id?.let { mId ->
                    if (isChecked && !selectedBookableExtras.contains(mId)) {
                        // Add to selection
                        selectedBookableExtras.add(mId)
                    } else if (!isChecked && selectedBookableExtras.contains(mId)) {
                        // Remove from selection
                        selectedBookableExtras.remove(mId)
                    }
                }
                this.mOnItemClickListener?.onItemClick(compoundButton, extra)
            }
        } else {
            holder.rootView.isClickable = false
            holder.bookableExtraSwitch?.visibility = View.GONE
            holder.bookableExtraIcon?.setImageDrawable(
                    ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_check_white
                    )
            )
        }
    }

    /**
     * On a cut-off description, this runs after layout and shows the show-more label. Row clicks
     * then go to mListener, so tapping the row opens the full text rather than toggling. Otherwise
     * it restores the toggle click.
     */
    private fun handleDescriptionTruncation(holder: ViewHolder, bookableExtra: BookableExtra) {
        holder.bookableExtraDescription?.post { // Need to execute on post since ellipsize is only set after view is rendered.
            if (holder.bookableExtraDescription.isEllipsized()) {
                holder.bookableExtraDescriptionShowMore?.visibility = View.VISIBLE
                holder.rootView?.setOnClickListener {
                    mListener?.onTruncatedBookableExtraDescriptionClicked(
                            bookableExtra
                    )
                }
            } else {
                holder.bookableExtraDescriptionShowMore?.visibility = View.GONE
                holder.rootView?.setOnClickListener { holder.bookableExtraSwitch?.let { it.isChecked = !it.isChecked } }
            }
        }
    }

    /**
     * The views are looked up once per holder by id and shared between the entry and loading
     * layouts.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView = itemView.findViewById<View>(R.id.row_frame)
        internal val bookableExtraTitle = itemView.findViewById<TextView>(R.id.row_title)
        internal val bookableExtraSubtitle = itemView.findViewById<TextView>(R.id.row_subtitle)
        internal val bookableExtraDescription = itemView.findViewById<TextView>(R.id.row_description)
        internal val bookableExtraDescriptionShowMore =
                itemView.findViewById<TextView>(R.id.row_description_show_more)
        internal val bookableExtraIcon = itemView.findViewById<ImageView>(R.id.row_icon)
        internal val bookableExtraSwitch = itemView.findViewById<SwitchCompat>(R.id.row_switch)
    }

    /**
     * Notified with the extra whose truncated description row was tapped.
     */
    interface BookableExtraListener {
        fun onTruncatedBookableExtraDescriptionClicked(bookableExtra: BookableExtra)
    }
}
