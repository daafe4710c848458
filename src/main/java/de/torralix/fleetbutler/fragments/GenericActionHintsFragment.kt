/*
 * Shows a hint screen with a title, an optional icon, a description and one or two buttons, and
 * passes the chosen button to a hosting GenericActionHintsActivity. newInstance packs the values
 * into the arguments Bundle, onCreate copies them into the fields, and onCreateView binds the
 * fields to the inflated layout. The arguments must therefore be set before the fragment is
 * created. A missing icon travels as -1, and a missing secondary title hides that button.
 */
package de.torralix.fleetbutler.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.GenericActionHintsActivity

class GenericActionHintsFragment : Fragment() {

    private var mTitle: String? = null
    private var mIconDrawableId: Int? = null
    private var mDescription: String? = null
    private var mPrimaryButtonTitle: String? = null
    private var mSecondaryButtonTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field stays null, so the view shows blank texts, no icon and no
        // secondary button.
        if (arguments == null) return
        mTitle = requireArguments().getString(ARGUMENT_TITLE)
        // getInt returns a primitive, so this field is not null after this line; -1 here means
        // newInstance got no icon.
        mIconDrawableId = requireArguments().getInt(ARGUMENT_ICON_DRAWABLE_ID)
        mDescription = requireArguments().getString(ARGUMENT_DESCRIPTION)
        mPrimaryButtonTitle = requireArguments().getString(ARGUMENT_PRIMARY_BUTTON_TITLE)
        mSecondaryButtonTitle = requireArguments().getString(ARGUMENT_SECONDARY_BUTTON_TITLE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_generic_action_hints, container, false)
        val title = view.findViewById<TextView>(R.id.title)
        title.text = mTitle
        // Both null and -1 mean no icon was supplied, so the image keeps whatever the layout
        // defines.
        if ((mIconDrawableId != null) and (mIconDrawableId != -1)) {
            val image = view.findViewById<ImageView>(R.id.image)
            image.setImageResource(mIconDrawableId!!)
        }
        val description = view.findViewById<TextView>(R.id.description)
        description.text = mDescription
        val primaryButton = view.findViewById<Button>(R.id.primary_button)
        primaryButton.text = mPrimaryButtonTitle
        // Tapping passes 11 to the host; under any other activity type the safe cast gives null
        // and the tap does nothing.
        primaryButton.setOnClickListener {
            (activity as? GenericActionHintsActivity)?.setResultAndFinish(11)
        }
        val secondaryButton = view.findViewById<Button>(R.id.secondary_button)
        // A title passed as null, or absent from the arguments, removes the button from the layout
        // via GONE.
        if (mSecondaryButtonTitle == null) {
            secondaryButton.visibility = View.GONE
        } else {
            secondaryButton.text = mSecondaryButtonTitle
            // Passes 22, a different value from the primary button's 11, so the host receives
            // distinct values for the two buttons.
            secondaryButton.setOnClickListener {
                (activity as? GenericActionHintsActivity)
                    ?.setResultAndFinish(22)
            }
        }
        return view
    }

    companion object {
        const val ARGUMENT_TITLE = "ARGUMENT_TITLE"
        const val ARGUMENT_ICON_DRAWABLE_ID = "ARGUMENT_ICON_DRAWABLE_ID"
        const val ARGUMENT_DESCRIPTION = "ARGUMENT_DESCRIPTION"
        const val ARGUMENT_PRIMARY_BUTTON_TITLE = "ARGUMENT_PRIMARY_BUTTON_TITLE"
        const val ARGUMENT_SECONDARY_BUTTON_TITLE = "ARGUMENT_SECONDARY_BUTTON_TITLE"

        fun newInstance(
            title: String?,
            @DrawableRes iconDrawableId: Int?,
            description: String?,
            primaryButtonTitle: String?,
            secondaryButtonTitle: String?
        ): GenericActionHintsFragment {
            val fragment = GenericActionHintsFragment()
            val args = Bundle()
            args.putString(ARGUMENT_TITLE, title)
            // putInt cannot store null, so null maps to -1; for example newInstance("Hi", null,
            // ...) stores -1 and onCreateView later skips setImageResource.
            args.putInt(ARGUMENT_ICON_DRAWABLE_ID, iconDrawableId ?: -1)
            args.putString(ARGUMENT_DESCRIPTION, description)
            args.putString(ARGUMENT_PRIMARY_BUTTON_TITLE, primaryButtonTitle)
            args.putString(ARGUMENT_SECONDARY_BUTTON_TITLE, secondaryButtonTitle)
            fragment.arguments = args
            return fragment
        }
    }
}
