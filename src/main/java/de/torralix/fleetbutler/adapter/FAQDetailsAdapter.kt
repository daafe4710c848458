/*
 * Lays out one FAQ item as a list: an image row if it has an image url, a text row if it has a
 * description, then one numbered row per step. getItemCount derives these flags from the item and
 * caches them in fields that getItemViewType and onBindStepEntryViewHolder read, so both depend on
 * getItemCount having run first. onCreateViewHolder maps each view type to its holder.
 * onBindViewHolder recomputes the type for the position and dispatches to the matching bind
 * method.
 */
package de.torralix.fleetbutler.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.models.FAQItem

class FAQDetailsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private val mFAQItem: FAQItem
    private var mFaqHasDescriptionText: Boolean = false
    private var mFaqHasImage: Boolean = false
    /**
     * This is null when the item has no step list, which adds no rows to the count.
     */
    private var mFaqNumberOfSteps: Int? = null

    constructor(mFAQItem: FAQItem) : super() {
        this.mFAQItem = mFAQItem
    }

    override fun getItemCount(): Int {
        // TextUtils.isEmpty treats both null and "" as empty, so neither case gets a row.
        mFaqHasImage = !TextUtils.isEmpty(mFAQItem.imageUrl)
        mFaqHasDescriptionText = !TextUtils.isEmpty(mFAQItem.description)
        mFaqNumberOfSteps = mFAQItem.faqSteps?.size
        // For example, an image, a description and 3 steps give 5 rows: 0 is the image, 1 is the
        // text, and 2 to 4 are the steps.
        return (if (mFaqHasImage) 1 else 0) +
                (if (mFaqHasDescriptionText) 1 else 0) +
                (mFaqNumberOfSteps ?: 0)
    }

    // View types: 0 = loading, 1 = step, 2 = image, 3 = text block
    override fun getItemViewType(position: Int): Int {
        // The image, if any, always takes position 0; the description takes position 0 without an
        // image and position 1 with one.
        return if (mFaqHasImage && position == 0) {
            2
        } else if (mFaqHasDescriptionText && (position == 0 || (position == 1 && mFaqHasImage))) {
            3
        } else if (mFaqNumberOfSteps == null) {
            // Loading item
            0
        } else {
            1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                onCreateStepEntryViewHolder(parent)
            }
            2 -> {
                onCreateImageViewHolder(parent)
            }
            3 -> {
                onCreateTextBlockEntryViewHolder(parent)
            }
            else -> {
                val layoutInflater = LayoutInflater.from(parent.context)
                val view = layoutInflater.inflate(R.layout.list_entry_loading, parent, false)
                EmptyViewHolder(view)
            }
        }
    }

    private fun onCreateStepEntryViewHolder(parent: ViewGroup): StepEntryViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_entry_generic_instructions_step, parent, false)
        return StepEntryViewHolder(view)
    }

    private fun onCreateImageViewHolder(parent: ViewGroup): ImageViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_entry_generic_full_width_image, parent, false)
        return ImageViewHolder(view)
    }

    private fun onCreateTextBlockEntryViewHolder(parent: ViewGroup): TextBlockViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_entry_generic_text_block, parent, false)
        return TextBlockViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts match because onCreateViewHolder built the holder for this same view type;
        // type 0 rows get nothing bound.
        when (getItemViewType(position)) {
            1 -> onBindStepEntryViewHolder(holder as StepEntryViewHolder, position)
            2 -> onBindImageViewHolder(holder as ImageViewHolder)
            3 -> onBindTextBlockViewHolder(holder as TextBlockViewHolder)
        }
    }

    private fun onBindStepEntryViewHolder(holder: StepEntryViewHolder, position: Int) {
        // This skips the header rows: with both an image and a description, position 3 is step
        // index 1, which is numbered "2" below.
        val stepPosition = position - (if (mFaqHasImage) 1 else 0) - (if (mFaqHasDescriptionText) 1 else 0)
        val step = mFAQItem.faqSteps?.get(stepPosition) ?: return

        // Hide all fields initially
        holder.stepTitle.visibility = View.GONE
        // Both optional fields start hidden so a recycled row drops the previous step's title or
        // info; each is shown only if this step has it.
        holder.stepInfo.visibility = View.GONE

        // Step position
        holder.stepNumber.text = (stepPosition + 1).toString()

        // Step title
        step.title?.let {
            holder.stepTitle.visibility = View.VISIBLE
            holder.stepTitle.text = it
        }

        // Step info
        step.info?.let {
            holder.stepInfo.visibility = View.VISIBLE
            holder.stepInfo.text = it
        }
    }

    private fun onBindImageViewHolder(holder: ImageViewHolder) {
        mFAQItem.imageUrl?.let {
            PrintHelper.picture(holder.faqImage.context, it, holder.faqImage, 0, false)
        }
    }

    private fun onBindTextBlockViewHolder(holder: TextBlockViewHolder) {
        // This row exists only when the description is non-empty, so it is assigned without
        // checks.
        holder.faqDescription.text = mFAQItem.description
    }

    /**
     * The fields are non-null types, so the inflated layout must contain these ids or constructing
     * the holder throws.
     */
    inner class StepEntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val stepNumber: TextView = itemView.findViewById(R.id.step_number)
        internal val stepTitle: TextView = itemView.findViewById(R.id.step_title)
        internal val stepInfo: TextView = itemView.findViewById(R.id.step_info)
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val faqImage: ImageView = itemView.findViewById(R.id.image)
    }

    inner class TextBlockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val faqDescription: TextView = itemView.findViewById(R.id.text_block)
    }

    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
