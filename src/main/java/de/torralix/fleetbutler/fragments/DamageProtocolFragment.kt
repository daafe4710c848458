/*
 * Shows a booking's damage protocol one category at a time, as a picture of the category with a
 * numbered button over each location that has recorded damages; tapping a button opens the list of
 * those damages. The protocol and booking come in as fragment arguments. When no protocol is
 * passed, refreshDamageProtocol loads it through the Api, falling back to a locally stored copy on
 * failure, and then calls updateUI. updateUI rebuilds the category picker and the location buttons
 * from mDamageProtocol and mSelectedDamageCategoryIndex, removing the buttons it added on the
 * previous pass. Adding a damage launches AddNewDamageActivity and reloads the protocol on
 * RESULT_OK, while the host learns of "no new damage" through DamageProtocolListener.
 */
package de.torralix.fleetbutler.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.AddNewDamageActivity
import de.torralix.fleetbutler.activities.DamagesListActivity
import de.torralix.fleetbutler.activities.RoundEdgeModalActivity
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.DamageHelper
import de.torralix.fleetbutler.helper.DamageProtocolHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.DamageProtocol
import org.json.JSONObject

class DamageProtocolFragment : Fragment() {
    interface DamageProtocolListener {
        fun onNoNewDamageClicked()
    }

    /**
     * Stays null until setDamageProtocolListener is called, and until then a tap on the
     * no-new-damage button does nothing.
     */
    private var listener: DamageProtocolListener? = null

    fun setDamageProtocolListener(listener: DamageProtocolListener) {
        this.listener = listener
    }


    private var mDamageCategoriesSelection: View? = null
    private var mConstraintLayout: ConstraintLayout? = null
    private var mSelectedDamageCategoryTitle: TextView? = null
    private var mDamageLocationImageView: ImageView? = null
    private var mDamageCategoriesNames: Array<CharSequence>? = null
    /**
     * Index into mDamageCategoriesNames, not into the protocol's categories list; updateUI maps it
     * back to a category by name.
     */
    private var mSelectedDamageCategoryIndex = 0
    /**
     * Ids of the location buttons that updateUI added to mConstraintLayout, kept so the next
     * updateUI call can remove them before adding a new set; otherwise buttons would pile up on
     * every category switch or refresh.
     */
    internal var mAddedDamageLocationsButtonIds = ArrayList<Int>()
    internal var mDamageProtocol: DamageProtocol? = null
    private var mBooking: Booking? = null

    /**
     * Registered in a property initializer because launchers must exist before the fragment is
     * created. Only RESULT_OK triggers a reload, so a cancelled add leaves the shown protocol as
     * it is.
     */
    private val addNewDamageActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) refreshDamageProtocol()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mDamageProtocol = arguments?.getParcelable(ARGUMENT_DAMAGE_PROTOCOL)
            mBooking = arguments?.getParcelable(ARGUMENT_BOOKING)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_damage_protocol, container, false)

        mConstraintLayout = view.findViewById(R.id.scrollable_content)
        mDamageCategoriesSelection = view.findViewById(R.id.change_damage_category)
        mSelectedDamageCategoryTitle = view.findViewById(R.id.damage_category_title)
        mDamageLocationImageView = view.findViewById(R.id.damage_location_image)
        view.findViewById<View>(R.id.add_new_damage_button).setOnClickListener { addNewDamageClicked() }
        view.findViewById<View>(R.id.no_new_damage_button).setOnClickListener {
            listener?.onNoNewDamageClicked()
        }

        // A passed-in protocol is drawn at once without a network call; otherwise it is fetched,
        // and drawing happens from the callback's finished.
        if (mDamageProtocol == null) {
            refreshDamageProtocol()
        } else {
            updateUI()
        }

        return view
    }

    private fun addNewDamageClicked() {
        getActivity()?.let {
            val intent = Intent(it, AddNewDamageActivity::class.java)
            intent.putExtra(ARGUMENT_DAMAGE_PROTOCOL, mDamageProtocol)
            intent.putExtra(ARGUMENT_BOOKING, mBooking)
            // This extra uses a literal key rather than a companion constant, so the receiving
            // activity must read exactly this string.
            intent.putExtra("ARGUMENT_SELECTED_DAMAGE_CATEGORY", mSelectedDamageCategoryIndex)
            addNewDamageActivityResultLauncher.launch(intent)
            it.overridePendingTransition(
                R.anim.slide_from_right,
                R.anim.hold
            )
        }
    }

    /**
     * Returns silently when detached or when the booking or its id is missing, so nothing is
     * loaded and the UI is not redrawn. The progress overlay is shown only when the host is a
     * RoundEdgeModalActivity.
     */
    private fun refreshDamageProtocol() {
        val context = context ?: return
        val bookingId = mBooking?.id ?: return
        (activity as? RoundEdgeModalActivity)?.showGlobalProgress()
        Api.getInstance().getDamageProtocol(context, bookingId, object: BasicCallback<DamageProtocol>(context) {
            override fun success(result: DamageProtocol) {
                super.success(result)
                mDamageProtocol = result
            }

            override fun failure(errorCode: Callback.Error, errorMessage: JSONObject?) {
                // NO_CONNECTION errors skip BasicCallback's failure handling. Every failure then
                // tries the stored protocol for the booking's car, and if none is found
                // mDamageProtocol keeps its previous value.
                if(errorCode != Callback.Error.NO_CONNECTION) super.failure(errorCode, errorMessage)
                // Fall back to the locally stored protocol of the booked car
                DamageHelper.getOfflineRemoteDamageProtocol(context, mBooking?.car?.id)?.let {
                    mDamageProtocol = it
                }
            }

            // Redraws from whatever mDamageProtocol now holds, whether success replaced it, the
            // offline fallback replaced it, or it was left unchanged.
            override fun finished() {
                super.finished()
                (activity as? RoundEdgeModalActivity)?.dismissGlobalProgress()
                updateUI()
            }
        })
    }

    /**
     * The single-choice dialog preselects the current index; picking an entry stores it and
     * redraws at once.
     */
    private fun onSelectDamageCategory() {
        val context = context ?: return
        MaterialAlertDialogBuilder(context, R.style.WhiteLabelAlertDialog)
            .setSingleChoiceItems(
                mDamageCategoriesNames,
                mSelectedDamageCategoryIndex
            ) { di: DialogInterface, which: Int ->
                mSelectedDamageCategoryIndex = which
                updateUI()
                di.dismiss()
            }.show()
    }

    private fun updateUI() {
        val context = context ?: return

        // Recomputed on every call so that the names match the latest protocol; a null helper
        // result leaves the names null.
        mDamageCategoriesNames = DamageProtocolHelper.getAllDamageCategoriesNames(mDamageProtocol)?.toTypedArray<CharSequence>()
        // The selector is shown only with two or more categories; with one or none it is hidden
        // and the index keeps its value.
        if ((mDamageCategoriesNames?.size ?: 0) > 1) {
            mDamageCategoriesSelection?.visibility = View.VISIBLE
            mDamageCategoriesSelection?.setOnClickListener { onSelectDamageCategory() }
        } else {
            mDamageCategoriesSelection?.visibility = View.GONE
        }

        // getOrNull returns null instead of throwing when the index is past the end, for example
        // index 2 when only two names exist.
        val categoryName = mDamageCategoriesNames?.getOrNull(mSelectedDamageCategoryIndex)
        // If no category matches or the image view is gone, the method stops before touching the
        // old buttons, so the previous ones stay on screen.
        val category = mDamageProtocol?.categories?.firstOrNull { it.name == categoryName} ?: return
        val damageLocationImage = mDamageLocationImageView ?: return
        mSelectedDamageCategoryTitle?.text = categoryName
        // Remove the location buttons added for the previously shown category
        mAddedDamageLocationsButtonIds.forEach { id ->
            val layout = mConstraintLayout ?: return@forEach
            val buttonForId = layout.findViewById<View>(id)
            mConstraintLayout?.removeView(buttonForId)
        }
        // Cleared after the removals so the list tracks only the buttons added below.
        mAddedDamageLocationsButtonIds.clear()
        val layoutParams = damageLocationImage.layoutParams

        val margin = resources.getDimension(R.dimen.activity_horizontal_margin).toInt()
        // Makes the image a square as wide as the display minus both horizontal margins; a 1080 px
        // display with a 48 px margin gives 984×984.
        layoutParams.width = PrintHelper.getDisplayWidth(context, false) - 2 * margin
        layoutParams.height = PrintHelper.getDisplayWidth(context, false) - 2 * margin
        damageLocationImage.layoutParams = layoutParams
        category.image?.url?.let {
            PrintHelper.picture(context, it, damageLocationImage, 0, false)
        }

        // This width matches the image size and is passed to the helper that places the buttons
        // over the image.
        val width = PrintHelper.getDisplayWidth(context, false) - 2 * margin
        category.locations?.forEach { location ->
            val damagesForLocation = DamageProtocolHelper.getDamagesForLocation(mDamageProtocol, location.id)
            // Locations without damages get no button.
            if ((damagesForLocation?.size ?: 0) == 0) return@forEach
            // A null result from the helper skips this location, and no id is recorded for it.
            val addDamageButtonForLocation =
                DamageProtocolHelper.addDamageButtonForLocation(
                    context,
                    mConstraintLayout,
                    width,
                    damageLocationImage.id,
                    location
                ) ?: return@forEach
            mAddedDamageLocationsButtonIds.add(addDamageButtonForLocation.id)
            // The label is the damage count, for example "3" for three damages at this location.
            addDamageButtonForLocation.text = "${damagesForLocation?.size}"
            addDamageButtonForLocation.setOnClickListener {
                getActivity()?.let { activity ->
                    damagesForLocation?.let {
                        val intent = Intent(activity, DamagesListActivity::class.java)
                        intent.putParcelableArrayListExtra(
                            "ARGUMENT_DAMAGES",
                            ArrayList(damagesForLocation)
                        )
                        intent.putExtra("ARGUMENT_DAMAGE_LOCATION", location)
                        startActivity(intent)
                        activity.overridePendingTransition(
                            R.anim.slide_from_right,
                            R.anim.hold
                        )
                    }
                }
            }
        }
    }

    companion object {
        const val ARGUMENT_BOOKING = "ARGUMENT_BOOKING"
        /**
         * Serves both as the fragment argument key and as the intent extra key sent to
         * AddNewDamageActivity.
         */
        internal const val ARGUMENT_DAMAGE_PROTOCOL = "ARGUMENT_DAMAGE_PROTOCOL"

        /**
         * Both values may be null; with a null booking, refreshDamageProtocol returns without
         * loading anything.
         */
        fun newInstance(damageProtocol: DamageProtocol?, booking: Booking?): DamageProtocolFragment {
            return DamageProtocolFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARGUMENT_DAMAGE_PROTOCOL, damageProtocol)
                    putParcelable(ARGUMENT_BOOKING, booking)
                }
            }
        }
    }
}
