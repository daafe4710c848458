/*
 * Supplies a ViewPager2 with one page per entry in `steps`, so page order, count and repeats all
 * come from the caller's list. `createFragment` turns each step value into a
 * `DamageProtocolFragment` or a `BookingStartedStepFragment`, filling it with an animation or
 * icon, string resources, and FAQ entries that `FAQHelper` looks up for the booked vehicle. Every
 * page reports back through the one listener passed in. That listener is captured when each
 * fragment is built.
 */
package de.torralix.fleetbutler.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.BookingStartedStepFragment
import de.torralix.fleetbutler.fragments.BookingStartedStepFragment.BookingStartedStepListener
import de.torralix.fleetbutler.fragments.DamageProtocolFragment
import de.torralix.fleetbutler.helper.FAQHelper
import de.torralix.fleetbutler.models.FAQItem
import de.torralix.fleetbutler.models.VehicleFAQ
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.DamageProtocol

/**
 * An empty `steps` list gives zero pages. The same step listed twice gives two separate fragments.
 */
class BookingStartedStepsAdapter(activity: AppCompatActivity, internal val steps: List<EnumBookingStartedStep>,
										private val booking: Booking,
										private val damageProtocol: DamageProtocol?,
										listener: BookingStartedStepListener?
) : FragmentStateAdapter(activity) {
	/**
	 * Declaration order here has no effect on page order; only the order of `steps` does.
	 */
	enum class EnumBookingStartedStep { DAMAGE_PROTOCOL_STEP, DETACH_CABLE_STEP, REMOVE_KEY_STEP, GRAB_HELMET_STEP, SUCCESS_STEP, DETACH_BIKE_CABLE_STEP, SUCCESS_BIKE_STEP }

	private val mActivity: AppCompatActivity
	private var mListener: BookingStartedStepListener? = null


	init {
		mActivity = activity
		mListener = listener
	}

	override fun getItemCount(): Int {
		return steps.size
	}

	/**
	 * `position` indexes straight into `steps`, so it must lie in 0 until `getItemCount()`. Adding
	 * an enum value needs its own branch here, returning a fragment.
	 */
	override fun createFragment(position: Int): Fragment {
		val bookingStartedStep = steps[position]
		when(bookingStartedStep) {
			EnumBookingStartedStep.DAMAGE_PROTOCOL_STEP -> {
				val fragment = DamageProtocolFragment.newInstance(damageProtocol, booking)
				// "No new damage" acts as the Next button: it forwards to `onNextClicked` on the
				// shared listener, and nothing happens if that listener is null.
				fragment.setDamageProtocolListener(object : DamageProtocolFragment.DamageProtocolListener {
					override fun onNoNewDamageClicked() {
						mListener?.onNextClicked()
					}
				})
				return fragment
			}
			EnumBookingStartedStep.DETACH_CABLE_STEP -> {
				// The FAQ is resolved per vehicle from `booking.car`, so different cars can
				// produce different FAQ entries for the same step.
				val faq = FAQHelper.getVehicleFAQ(mActivity, booking.car)
				val title = mActivity.getString(R.string.charger_disconnect_hint_title)
				val description = mActivity.getString(R.string.charger_disconnect_hint_text)
				val buttonTitle = mActivity.getString(R.string.common_next)
				val chargerUsageFAQ = FAQHelper.getFAQItem(faq, "disconnect_charging_cable")
				// Passes no icon and no second FAQ item. `usageInstructions` becomes null when the
				// booking has no car or the car has no URL.
				return getBookingStartedStepFragment("detach_charger.json", null, title, description, buttonTitle, chargerUsageFAQ, null, faq, booking.car?.vehicleUsageInstructionsUrl)
			}
			// Matches `DETACH_CABLE_STEP` except for the bike-specific description text.
			EnumBookingStartedStep.DETACH_BIKE_CABLE_STEP -> {
				val faq = FAQHelper.getVehicleFAQ(mActivity, booking.car)
				val title = mActivity.getString(R.string.charger_disconnect_hint_title)
				val description = mActivity.getString(R.string.charger_disconnect_hint_bike_text)
				val buttonTitle = mActivity.getString(R.string.common_next)
				val chargerUsageFAQ = FAQHelper.getFAQItem(faq, "disconnect_charging_cable")
				return getBookingStartedStepFragment("detach_charger.json", null, title, description, buttonTitle, chargerUsageFAQ, null, faq, booking.car?.vehicleUsageInstructionsUrl)
			}
			EnumBookingStartedStep.REMOVE_KEY_STEP -> {
				val faq = FAQHelper.getVehicleFAQ(mActivity, booking.car)
				val title = mActivity.getString(R.string.start_booking_success_message_text)
				val description = mActivity.getString(R.string.start_booking_success_hint_text)
				val buttonTitle = mActivity.getString(R.string.common_next)
				val findKeyFAQ = FAQHelper.getFAQItem(faq, "find_key")
				val startVehicleFAQ = FAQHelper.getFAQItem(faq, "start_vehicle")
				// Shows two FAQ items, finding the key and starting the vehicle, but passes no
				// usage-instructions URL.
				return getBookingStartedStepFragment("glove_box_ani_basic_mit_fob.json", null, title, description, buttonTitle, findKeyFAQ, startVehicleFAQ, faq, null)
			}
			EnumBookingStartedStep.GRAB_HELMET_STEP -> {
				val title = mActivity.getString(R.string.grab_helmet_hint_title)
				val description = mActivity.getString(R.string.grab_helmet_hint_text)
				val buttonTitle = mActivity.getString(R.string.common_next)
				// A plain hint page: it has no vehicle FAQ, so no FAQ item is looked up.
				return getBookingStartedStepFragment("grab_helmet.json", null, title, description, buttonTitle, null, null, null, null)
			}
			EnumBookingStartedStep.SUCCESS_STEP -> {
				val title = mActivity.getString(R.string.start_booking_success_title)
				val description = mActivity.getString(R.string.start_booking_success_text)
				val buttonTitle = mActivity.getString(R.string.common_ok)
				// This is the only step that shows a drawable instead of an animation file, and
				// its button uses the OK label rather than Next.
				return getBookingStartedStepFragment(null, R.drawable.ic_check_white, title, description, buttonTitle, null, null, null, null)
			}
			EnumBookingStartedStep.SUCCESS_BIKE_STEP -> {
				val title = mActivity.getString(R.string.start_booking_success_bike_title)
				val description = mActivity.getString(R.string.start_booking_success_bike_hint_text)
				val buttonTitle = mActivity.getString(R.string.common_ok)
				return getBookingStartedStepFragment("driving_bike.json", null, title, description, buttonTitle, null, null, null, null)
			}
		}
	}

	/**
	 * Arguments are positional and are forwarded in this order to `newInstance`. In every call
	 * here, exactly one of `animation` and `imageResource` is non-null.
	 */
	private fun getBookingStartedStepFragment(animation: String?, imageResource: Int?, title: String?, description: String?, buttonTitle: String?, firstFaqItem: FAQItem?, secondFaqItem: FAQItem?, vehicleFAQ: VehicleFAQ?, usageInstructions: String?): BookingStartedStepFragment {
		val bookingStartedFragment = BookingStartedStepFragment.newInstance(animation, imageResource, title, description, buttonTitle, firstFaqItem, secondFaqItem, vehicleFAQ, usageInstructions)
		// The listener is attached only when one exists, so with a null listener the step fragment
		// has none set.
		mListener?.let { bookingStartedFragment.setBookingStartedStepListener(it) }
		return bookingStartedFragment
	}
}
