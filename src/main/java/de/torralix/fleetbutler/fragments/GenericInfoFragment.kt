/*
 * Shows a one-button information screen with a title, an optional icon and a description, and asks
 * a hosting GenericInfoModalActivity to finish when the button is tapped. newInstance writes the
 * values into the arguments Bundle, onCreate reads them into fields, and onCreateView applies them
 * to the inflated layout.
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
import de.torralix.fleetbutler.activities.GenericInfoModalActivity

class GenericInfoFragment : Fragment() {

    private var mTitle: String? = null
    private var mIconDrawableId: Int? = null
    private var mDescription: String? = null
    private var mButtonTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments all fields stay null, so the texts are blank and the icon step is
        // skipped.
        if (arguments == null) return
        mTitle = requireArguments().getString(ARGUMENT_TITLE)
        // Reads the -1 that newInstance writes when no icon was given.
        mIconDrawableId = requireArguments().getInt(ARGUMENT_ICON_DRAWABLE_ID)
        mDescription = requireArguments().getString(ARGUMENT_DESCRIPTION)
        mButtonTitle = requireArguments().getString(ARGUMENT_BUTTON_TITLE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_generic_info, container, false)
        val title = view.findViewById<TextView>(R.id.title)
        title.text = mTitle
        // Both null and -1 mean no icon was supplied, so the layout's own image is kept.
        if ((mIconDrawableId != null) and (mIconDrawableId != -1)) {
            val image = view.findViewById<ImageView>(R.id.image)
            image.setImageResource(mIconDrawableId!!)
        }
        val description = view.findViewById<TextView>(R.id.description)
        description.text = mDescription
        val button = view.findViewById<Button>(R.id.primary_button)
        button.text = mButtonTitle
        // Only a GenericInfoModalActivity host reacts; any other host makes the cast null and the
        // tap does nothing.
        button.setOnClickListener {
            (activity as? GenericInfoModalActivity)?.finishActivity()
        }
        return view
    }

    companion object {
        const val ARGUMENT_TITLE = "ARGUMENT_TITLE"
        const val ARGUMENT_ICON_DRAWABLE_ID = "ARGUMENT_ICON_DRAWABLE_ID"
        const val ARGUMENT_DESCRIPTION = "ARGUMENT_DESCRIPTION"
        const val ARGUMENT_BUTTON_TITLE = "ARGUMENT_BUTTON_TITLE"

        fun newInstance(
            title: String?,
            @DrawableRes iconDrawableId: Int?,
            description: String?,
            buttonTitle: String?
        ): GenericInfoFragment {
            val fragment = GenericInfoFragment()
            val args = Bundle()
            args.putString(ARGUMENT_TITLE, title)
            // A null icon becomes -1 because putInt takes a primitive; passing null here later
            // skips setImageResource.
            args.putInt(ARGUMENT_ICON_DRAWABLE_ID, iconDrawableId ?: -1)
            args.putString(ARGUMENT_DESCRIPTION, description)
            args.putString(ARGUMENT_BUTTON_TITLE, buttonTitle)
            fragment.arguments = args
            return fragment
        }
    }
}
