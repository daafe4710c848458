package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.FAQOverviewAdapter
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.StaticRedirectsHelper
import de.torralix.fleetbutler.models.FAQItem

/**
 * Activity holding a list of available faq topics
 */
class FAQOverviewActivity : ModalBluetoothConnectionAwareActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_faq_overview)
		findViewById<TextView>(R.id.title).text = getString(R.string.help_title)

		// Directly open details activity if requested
		val directFAQItemDetails: FAQItem? = intent.getParcelableExtra(ARGUMENT_DIRECT_FAQ_ITEM_DETAILS)
		// This runs before the list check, so a direct item still opens its details even if the
		// list extra is missing and this screen then finishes at once.
		showFAQItemDetails(directFAQItemDetails)

		// Load FAQs from intent
		val faqItems = intent.getParcelableArrayListExtra<FAQItem>(ARGUMENT_FAQ_ITEMS_LIST)
		// With no list there is nothing to show. The return stops the rest of the setup.
		if (faqItems == null) {
			finishActivity()
			return
		}

		// Get filter information
		val filter = intent.getStringExtra(ARGUMENT_FILTER)

		// Init adapter var
		var faqOverviewAdapter: FAQOverviewAdapter? = null

		// Check if filter was provided
		if (!TextUtils.isEmpty(filter) && filter != EnumFAQListFilterState.ALL.filterName) {

			// Get button to remove filter and set up on click listener
			val button = findViewById<View>(R.id.show_all)
			// Inside this branch the filter is never ALL, so the button always becomes visible.
			button.visibility = if (filter != EnumFAQListFilterState.ALL.filterName) View.VISIBLE else View.GONE
			button.setOnClickListener {
				AnalyticsHelper.screenEvent(this, "click_faq_overview", null, null)
				// The lambda reads the var at click time, when it already holds the adapter built
				// below. The full list then replaces the filtered one in that same adapter.
				faqOverviewAdapter?.setEntries(faqItems)
				button.visibility = View.GONE
			}

			// Filter if filter was provided
			val filteredFAQList = ArrayList<FAQItem>()
			for (faqItem in faqItems) {
				// An item is kept only on an exact category match, so an unknown filter name gives
				// an empty list that only show_all can reset.
				@Suppress("SENSELESS_COMPARISON")
				if (faqItem.category != null && faqItem.category == filter) {
					filteredFAQList.add(faqItem)
				}
			}

			faqOverviewAdapter = FAQOverviewAdapter(filteredFAQList, getOnFAQItemClickListener())
		} else {
			faqOverviewAdapter = FAQOverviewAdapter(faqItems, getOnFAQItemClickListener())
		}

		// The adapter is non-null here, since both branches assign it.
		updateUI(faqOverviewAdapter)

		// Set on click listener to close button
		findViewById<View>(R.id.close).setOnClickListener { finishActivity() }
		// Open help center on support button click
		findViewById<View>(R.id.call_support).setOnClickListener {
			StaticRedirectsHelper.openHelpCenter(this)
		}
	}

	override fun setScreenName() {
		AnalyticsHelper.trackCustomScreen(this, "faq_overview")
	}

	/**
	 * Each call adds new decorations, so this must run only once per RecyclerView.
	 */
	private fun updateUI(faqOverviewAdapter: FAQOverviewAdapter) {
		val layoutManager = LinearLayoutManager(this)

		// Add divider decoration
		val dividerItemDecoration = DividerItemDecoration(this, layoutManager.orientation)
		val horizontalDivider = ContextCompat.getDrawable(this, R.drawable.list_divider_transparent_horizontal)
		if (horizontalDivider != null) {
			dividerItemDecoration.setDrawable(horizontalDivider)
		}

		val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
		recyclerView.layoutManager = layoutManager
		recyclerView.addItemDecoration(dividerItemDecoration)
		// The header decoration is tied to this adapter instance, so later setEntries calls must
		// reuse it rather than swap in a new adapter.
		recyclerView.addItemDecoration(StickyRecyclerHeadersDecoration(faqOverviewAdapter))
		recyclerView.itemAnimator = DefaultItemAnimator()
		recyclerView.adapter = faqOverviewAdapter
	}

	/**
	 * Getter function for the faq item click listener which is used by the [FAQOverviewAdapter]
	 *
	 * @return [FAQOverviewAdapter.OnFAQItemClickListener]
	 */
	private fun getOnFAQItemClickListener(): FAQOverviewAdapter.OnFAQItemClickListener = object : FAQOverviewAdapter.OnFAQItemClickListener {
		override fun onFAQItemClick(faqItem: FAQItem) {
			showFAQItemDetails(faqItem)
		}
	}

	/**
	 * Starts the detail activity for the provided faq item
	 *
	 * @param faqItem FAQItem to display details for
	 */
	private fun showFAQItemDetails(faqItem: FAQItem?) {
		if (faqItem != null) {
			AnalyticsHelper.screenEvent(this, "click_faq_item", faqItem.label, null)
			val intent = Intent(this@FAQOverviewActivity, FAQDetailsActivity::class.java)
			intent.putExtra(FAQDetailsActivity.ARGUMENT_FAQ_ITEM, faqItem)
			startActivity(intent)
			// The transition applies only when called directly after startActivity.
			overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
		}
	}

	/**
	 * Finishes activity and overrides activity exit animation
	 */
	private fun finishActivity() {
		finish()
		// This must follow finish for the exit animation to apply.
		overridePendingTransitionExit()
	}

	/**
	 * Enum containing all available filter states
	 */
	enum class EnumFAQListFilterState(val filterName: String) {
		/**
		 * Both an empty filter and "all" show the whole list.
		 */
		ALL("all"),
		START_VEHICLE("start_vehicle"),
		DRIVE_VEHICLE("drive_vehicle"),
		RETURN_VEHICLE("return_vehicle")
	}

	companion object {
		const val ARGUMENT_FILTER: String = "ARGUMENT_FILTER"
		const val ARGUMENT_FAQ_ITEMS_LIST: String = "ARGUMENT_FAQ_ITEMS_LIST"
		const val ARGUMENT_DIRECT_FAQ_ITEM_DETAILS: String = "ARGUMENT_DIRECT_FAQ_ITEM_DETAILS"
	}
}
