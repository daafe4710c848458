/*
 * Lists a fixed set of problem report types, given in the constructor, each as a row with a title
 * and an icon. Binding maps the type to its string and drawable. A tap on the row frame passes
 * that type to the optional listener; without a listener, taps do nothing.
 */
package de.torralix.fleetbutler.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.torralix.fleetbutler.R

class ProblemReportAdapter(private val mEntries: List<EnumProblemReportType>, private val mListener: OnProblemReportClickListener? = null) : RecyclerView.Adapter<ProblemReportAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_entry_problem_report_type, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val problemReportType = mEntries[position]
        val context = holder.title.context

        // Both values are assigned in every branch of the when below. Because it covers each enum
        // constant, adding a constant without a matching branch leaves them unassigned and fails
        // to compile.
        val title: String?
        val drawable: Drawable?

        when (problemReportType) {
            EnumProblemReportType.DAMAGE_REPORT -> {
                title = context.getString(R.string.report_problem_damage_title)
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_damage_report)
            }
            EnumProblemReportType.CLEANLINESS_REPORT -> {
                title = context.getString(R.string.report_problem_cleanliness_title)
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_cleanliness_report)
            }
            EnumProblemReportType.OTHER -> {
                title = context.getString(R.string.report_problem_other_title)
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_problem_report)
            }
        }

        holder.title.text = title
        holder.image.setImageDrawable(drawable)

        // The listener is optional, so with none given the tap is ignored.
        holder.parent.setOnClickListener { mListener?.onProblemReportClick(problemReportType) }
    }

    override fun getItemCount(): Int {
        return mEntries.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val parent = itemView.findViewById<View>(R.id.parent_frame)
        val title = itemView.findViewById<TextView>(R.id.title)
        val image = itemView.findViewById<ImageView>(R.id.image)
    }

    /**
     * Display order comes from the list passed to the constructor, not from the order of these
     * constants.
     */
    enum class EnumProblemReportType {
        DAMAGE_REPORT, CLEANLINESS_REPORT, OTHER
    }

    interface OnProblemReportClickListener {
        fun onProblemReportClick(problemReportType: EnumProblemReportType)
    }

}
