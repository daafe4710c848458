/*
 * Shows a scrollable list of insurances passed in through the intent, with an optional header that
 * states a minimum driver age. The list comes from a parcelable extra and is handed to
 * InsuranceDetailsAdapter together with a listener that opens an attachment's URL. A missing list
 * closes the screen at once. The close button leaves with the exit transition.
 */
package de.torralix.fleetbutler.activities

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.InsuranceDetailsAdapter
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler_sdk.models.Attachment
import de.torralix.fleetbutler.helper.CarHelper

class InsuranceDetailsActivity : ModalBluetoothConnectionAwareActivity() {

    companion object {
        const val ARGUMENT_INSURANCES_LIST = "ARGUMENT_INSURANCES_LIST"
        const val ARGUMENT_INSURANCE_TITLE = "ARGUMENT_INSURANCE_TITLE"
        const val ARGUMENT_REQUIRED_MINIMUM_AGE = "ARGUMENT_REQUIRED_MINIMUM_AGE"
        const val ARGUMENT_IS_MINIMUM_AGE_FULFILLED = "ARGUMENT_IS_MINIMUM_AGE_FULFILLED"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance_details)

        // Assign insurance title
        val title: TextView = findViewById(R.id.title)
        title.text = intent.getStringExtra(ARGUMENT_INSURANCE_TITLE)

        // The default of -1 marks a missing extra, and 0 also counts as no requirement. For
        // example, 21 shows the header with 21 filled into the age text.
        val requiredMinimumAge = intent.getIntExtra(ARGUMENT_REQUIRED_MINIMUM_AGE, -1)
        if (requiredMinimumAge != -1 && requiredMinimumAge != 0) {
            val headerView: View = findViewById(R.id.header_layout)
            headerView.visibility = View.VISIBLE
            val minimumAgeNotes: TextView = findViewById(R.id.minimum_age_notes)
            minimumAgeNotes.text =
                getString(R.string.create_booking_minimum_age_text, requiredMinimumAge)
            // The default is true, so a missing flag keeps the normal color. Only an explicit
            // false switches the note to the error color.
            if (!intent.getBooleanExtra(ARGUMENT_IS_MINIMUM_AGE_FULFILLED, true)) {
                minimumAgeNotes.setTextColor(ContextCompat.getColor(this, R.color.errorBackground))
            }
        }

        // When the extra is missing, the screen finishes before the list is built, even if the
        // header was already filled above.
        val insuranceList = intent.getParcelableArrayListExtra<CarHelper.ComparableInsurance>(ARGUMENT_INSURANCES_LIST)
        if (insuranceList == null) {
            finishActivity()
            return
        }

        // Initialize the insurance list
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        val linearLayoutManager = LinearLayoutManager(this)
        // The divider orientation follows the layout manager, which is vertical by default.
        val itemDecoration = DividerItemDecoration(
            this,
            linearLayoutManager.orientation
        )
        val horizontalDivider: Drawable? =
            ContextCompat.getDrawable(this, R.drawable.list_divider_horizontal)
        // When the drawable cannot be resolved, the decoration keeps its default divider.
        if (horizontalDivider != null) {
            itemDecoration.setDrawable(horizontalDivider)
        }
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.layoutManager = linearLayoutManager
        val adapter = InsuranceDetailsAdapter(
            insuranceList,
            getOnAttachmentClickListener()
        )
        recyclerView.adapter = adapter

        // App bar
        findViewById<View>(R.id.close).setOnClickListener { finishActivity() }
    }

    private fun getOnAttachmentClickListener(): InsuranceDetailsAdapter.OnAttachmentClickListener {
        return object : InsuranceDetailsAdapter.OnAttachmentClickListener {
            override fun onAttachmentClick(attachment: Attachment) {
                // Each attachment is opened by its url through WebRoutesHelper rather than shown
                // inside this screen.
                WebRoutesHelper.openUrl(this@InsuranceDetailsActivity, attachment.url)
            }
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "insurance_details")
    }

    private fun finishActivity() {
        // The exit transition is applied right after finish() so the close animation matches the
        // rest of the modal screens.
        finish()
        overridePendingTransitionExit()
    }
}
