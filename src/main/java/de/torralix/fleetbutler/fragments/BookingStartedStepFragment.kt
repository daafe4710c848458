/*
 * Shows one step of the booking-started flow. newInstance packs the optional animation, image,
 * texts, FAQ items and usage-instruction URL into the fragment's arguments, onCreate copies them
 * into fields, and onCreateView builds the layout, hiding each section whose value is absent.
 * Clicks are passed to a BookingStartedStepListener set through setBookingStartedStepListener. The
 * listener is held only in a field and not in the arguments, so whoever creates or re-creates the
 * fragment has to set it again.
 */
package de.torralix.fleetbutler.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.models.FAQItem
import de.torralix.fleetbutler.models.VehicleFAQ

/**
 * Reusable component for booking started screen
 */
class BookingStartedStepFragment : Fragment() {
    /**
     * Listener to callback the pressed actions
     */
    interface BookingStartedStepListener {
        fun onNextClicked()
        fun onUsageInstructionsClicked(url: String)
        fun onFAQItemClicked(faqItem: FAQItem)
        fun onOtherFAQItemClicked()
    }
    /**
     * Nullable, and every click handler calls it with a safe call, so clicks made while no
     * listener is set are silently dropped.
     */
    private var listener: BookingStartedStepListener? = null

    /**
     * Sets listener to callback the pressed actions
     */
    fun setBookingStartedStepListener(listener: BookingStartedStepListener) {
        this.listener = listener
    }

    // Values
    private var mAnimation: String? = null
    private var mImage: Int? = null
    private var mTitle: String? = null
    private var mDescription: String? = null
    private var mButtonTitle: String? = null
    private var mFirstFAQ: FAQItem? = null
    private var mSecondFAQ: FAQItem? = null
    private var mOtherFAQ: VehicleFAQ? = null
    private var mUsageInstructions: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field stays null, so onCreateView takes the hiding branch for
        // the animation, title, description, button, FAQ rows and usage row.
        if (this.arguments == null) {
            return
        }

        mAnimation = this.arguments?.getString(ARGUMENT_ANIMATION)
        // When newInstance got a null image, ARGUMENT_IMAGE was never put and getInt returns 0, so
        // after this line mImage is 0 rather than null; the image check in onCreateView treats 0
        // as no image.
        mImage = this.arguments?.getInt(ARGUMENT_IMAGE)
        mTitle = this.arguments?.getString(ARGUMENT_TITLE)
        mDescription = this.arguments?.getString(ARGUMENT_DESCRIPTION)
        mButtonTitle = this.arguments?.getString(ARGUMENT_BUTTON_TITLE)

        // The FAQ values are read back with the same keys newInstance used with putParcelable; a
        // null put there comes back as null here.
        mFirstFAQ = this.arguments?.getParcelable(ARGUMENT_FIRST_FAQ)
        mSecondFAQ = this.arguments?.getParcelable(ARGUMENT_SECOND_FAQ)
        mOtherFAQ = this.arguments?.getParcelable(ARGUMENT_OTHER_FAQ)

        mUsageInstructions = this.arguments?.getString(ARGUMENT_USAGE_INSTRUCTIONS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_booking_started_step, container, false)

        // Lottie animation
        val animationView = view.findViewById<LottieAnimationView>(R.id.animation_view)
        // A null animation hides the Lottie view, and that hidden state is also what allows the
        // static image below to show.
        if (mAnimation == null) {
            animationView.visibility = View.GONE
        } else {
            // Stops any playback before the new composition is loaded and started.
            animationView.cancelAnimation()

            // Special fix for an animation needing to get its image assets from code
            if (mAnimation == GRAB_HELMET_ANIMATION){
                // Set before setAnimation so that Lottie looks up the image assets of the
                // grab-helmet composition in the images folder of the assets; the other animations
                // are loaded without it.
                animationView.imageAssetsFolder = "images"
            }
            animationView.setAnimation(mAnimation)
            animationView.playAnimation()
        }

        // Image
        if (animationView.visibility == View.GONE && mImage != null && mImage != 0) {
            // Reached only when the animation is hidden and the id is non-zero. With animation
            // null and a non-zero drawable the image shows; with both given, only the animation
            // shows; with no image given the id is 0 and nothing shows.
            val imageView = view.findViewById<ImageView>(R.id.image_view)
            imageView.setImageResource(mImage!!)
            imageView.visibility = View.VISIBLE
        }

        // Title
        val titleView = view.findViewById<TextView>(R.id.title)
        // Text sections hide their view only on null; an empty string keeps the view visible with
        // no text.
        if (mTitle != null) {
            titleView.text = mTitle
        } else {
            titleView.visibility = View.GONE
        }

        // Description
        val descriptionView = view.findViewById<TextView>(R.id.description)
        if (mDescription != null) {
            descriptionView.text = mDescription
        } else {
            descriptionView.visibility = View.GONE
        }

        // Button
        val doneButton = view.findViewById<MaterialButton>(R.id.done_button)
        // With no button title the button is hidden, so onNextClicked cannot fire on this step.
        if (mButtonTitle != null) {
            doneButton.text = mButtonTitle
            doneButton.setOnClickListener {
                listener?.onNextClicked()
            }
        } else {
            doneButton.visibility = View.GONE
        }

        // First FAQ
        val firstFAQView = view.findViewById<View>(R.id.first_faq)
        if (mFirstFAQ != null) {
            firstFAQView.visibility = View.VISIBLE
            // Copied to a local so the click handler uses the item read when the view was built.
            // The null check inside it is needed because the local keeps the nullable type of the
            // var field.
            val item = mFirstFAQ
            val title = firstFAQView.findViewById<TextView>(R.id.faq_title)
            title.text = item?.title
            firstFAQView.setOnClickListener {
                listener?.let {
                    if (item != null) {
                        it.onFAQItemClicked(item)
                    }
                }
            }
        } else {
            firstFAQView?.visibility = View.GONE
        }

        // Second FAQ
        val secondFAQView = view.findViewById<View>(R.id.second_faq)
        if (mSecondFAQ != null) {
            secondFAQView.visibility = View.VISIBLE
            val item = mSecondFAQ
            val title = secondFAQView.findViewById<TextView>(R.id.faq_title)
            title.text = item?.title
            secondFAQView.setOnClickListener {
                listener?.let {
                    if (item != null) {
                        it.onFAQItemClicked(item)
                    }
                }
            }
        } else {
            secondFAQView.visibility = View.GONE
        }

        // Other button
        val otherFAQView = view.findViewById<View>(R.id.other_faq)
        // The VehicleFAQ content is not read here. Its presence only decides whether the row
        // appears, with a fixed string title and a click that calls onOtherFAQItemClicked.
        if (mOtherFAQ != null) {
            otherFAQView.visibility = View.VISIBLE
            val title = otherFAQView.findViewById<TextView>(R.id.faq_title)
            title.text = getString(R.string.faq_others_button_title)
            otherFAQView.setOnClickListener {
                listener?.onOtherFAQItemClicked()
            }
        } else {
            otherFAQView.visibility = View.GONE
        }

        // Usage instructions
        val usageInstructionsView = view.findViewById<View>(R.id.usage_instructions)
        // A local val smart-casts to String inside the if, so the click handler passes a non-null
        // URL to onUsageInstructionsClicked.
        val usageInstructions = mUsageInstructions
        if (usageInstructions != null) {
            usageInstructionsView.visibility = View.VISIBLE
            val title = usageInstructionsView.findViewById<TextView>(R.id.faq_title)
            title.text = getString(R.string.booking_started_usage_instructions_title)
            usageInstructionsView.setOnClickListener {
                listener?.onUsageInstructionsClicked(usageInstructions)
            }
        } else {
            usageInstructionsView.visibility = View.GONE
        }

        return view
    }

    /**
     * The animation constants are asset file names to pass as newInstance's animation argument;
     * GRAB_HELMET_ANIMATION is also compared in onCreateView to set the images folder.
     */
    companion object {
        // Animation assets
        const val GRAB_HELMET_ANIMATION = "grab_helmet.json"
        const val DRIVE_BIKE_ANIMATION = "driving_bike.json"
        const val KEY_FOB_ANIMATION = "glove_box_ani_basic_mit_fob.json"
        const val DETACH_CHARGER_ANIMATION = "detach_charger.json"

        // Argument keys
        private var ARGUMENT_ANIMATION: String = "ARGUMENT_ANIMATION"
        private var ARGUMENT_IMAGE: String = "ARGUMENT_IMAGE"
        private var ARGUMENT_TITLE: String = "ARGUMENT_TITLE"
        private var ARGUMENT_DESCRIPTION: String = "ARGUMENT_DESCRIPTION"
        private var ARGUMENT_BUTTON_TITLE: String = "ARGUMENT_BUTTON_TITLE"
        private var ARGUMENT_FIRST_FAQ: String = "ARGUMENT_FIRST_FAQ"
        private var ARGUMENT_SECOND_FAQ: String = "ARGUMENT_SECOND_FAQ"
        private var ARGUMENT_OTHER_FAQ: String = "ARGUMENT_OTHER_FAQ"
        private var ARGUMENT_USAGE_INSTRUCTIONS: String = "ARGUMENT_USAGE_INSTRUCTIONS"

        /**
         * Every parameter may be null. Null strings and parcelables are stored as null, while a
         * null image is left out of the bundle, and onCreate turns each of them back into a hidden
         * section.
         */
        fun newInstance(animation: String?, drawableImageResource: Int?, title: String?, description: String?,
                        buttonTitle: String?,  firstFAQ: FAQItem?, secondFAQ: FAQItem?,
                        otherFAQ: VehicleFAQ?, usageInstructions: String?) =
            BookingStartedStepFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGUMENT_ANIMATION, animation)
                    if (drawableImageResource != null) {
                        putInt(ARGUMENT_IMAGE, drawableImageResource)
                    }
                    putString(ARGUMENT_TITLE, title)
                    putString(ARGUMENT_DESCRIPTION, description)
                    putString(ARGUMENT_BUTTON_TITLE, buttonTitle)
                    putParcelable(ARGUMENT_FIRST_FAQ, firstFAQ)
                    putParcelable(ARGUMENT_SECOND_FAQ, secondFAQ)
                    putParcelable(ARGUMENT_OTHER_FAQ, otherFAQ)
                    putString(ARGUMENT_USAGE_INSTRUCTIONS, usageInstructions)
                }
            }
    }
}
