/*
 * Shows one FAQ item passed in the launching intent. Its title goes in the header, and its content
 * goes in a vertical list built by the details adapter, with a transparent divider between rows. A
 * support button opens the help center. The up button finishes the activity with the custom exit
 * transition instead of normal up navigation.
 */
package de.torralix.fleetbutler.activities

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.FAQDetailsAdapter
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.StaticRedirectsHelper
import de.torralix.fleetbutler.models.FAQItem

import android.os.Bundle

/**
 * Activity which displays the details of a FAQ item
 */
class FAQDetailsActivity : IndividualBluetoothConnectionAwareActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_faq_details)
		setSupportActionBar(findViewById(R.id.toolbar))
		val actionBar = supportActionBar
		actionBar?.setDisplayHomeAsUpEnabled(true)

		// The item is read from the extra keyed by ARGUMENT_FAQ_ITEM; if it is missing, the header
		// text is set to null and the list is never set up.
		val faqItem: FAQItem? = intent.getParcelableExtra(ARGUMENT_FAQ_ITEM)
		findViewById<TextView>(R.id.header_title).text = faqItem?.title

		if (faqItem != null) {
			// Setup recycler view
			val faqAdapter = FAQDetailsAdapter(faqItem)
			val layoutManager = LinearLayoutManager(this)
			// Add divider decoration
			val dividerItemDecoration = DividerItemDecoration(this, layoutManager.orientation)
			val horizontalDivider = ContextCompat.getDrawable(this, R.drawable.list_divider_transparent_horizontal)
			// If the drawable cannot be loaded, the decoration keeps its default divider.
			if (horizontalDivider != null) {
				dividerItemDecoration.setDrawable(horizontalDivider)
			}
			val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
			recyclerView.layoutManager = layoutManager
			recyclerView.addItemDecoration(dividerItemDecoration)
			recyclerView.itemAnimator = DefaultItemAnimator()
			recyclerView.adapter = faqAdapter
		}

		// Open help center on support button click
		findViewById<View>(R.id.call_support).setOnClickListener {
			StaticRedirectsHelper.openHelpCenter(this)
		}
	}

	override fun setScreenName() {
		AnalyticsHelper.trackCustomScreen(this, "faq_details")
	}

	override fun onSupportNavigateUp(): Boolean {
		overridePendingTransitionAndFinish()
		// Returning false after finishing means the default up navigation is not reported as
		// handled.
		return false
	}

	companion object {
		const val ARGUMENT_FAQ_ITEM: String = "ARGUMENT_FAQ_ITEM"
	}
}
