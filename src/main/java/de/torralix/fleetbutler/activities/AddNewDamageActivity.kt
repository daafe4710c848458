/*
 * Shows the image for one damage category with a tappable button overlaid for each of its
 * locations, and lets the user choose a location before continuing. The protocol, booking and
 * starting category index come from the intent. updateUI is the single render path: onCreate, the
 * category dialog and every location tap call it. Each call removes the previously added location
 * buttons and rebuilds them from the current category and selection. Continue opens
 * CreateDamageActivity with the chosen location, and its OK result is passed back to this screen's
 * caller.
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.DamageProtocolHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.DamageLocation
import de.torralix.fleetbutler_sdk.models.DamageProtocol

class AddNewDamageActivity : IndividualBluetoothConnectionAwareActivity() {
    /**
     * Category names in protocol order; updateUI matches them back to categories by name, and the
     * dialog uses them as its choice list.
     */
    private var mDamageCategoriesNames: Array<CharSequence>? = null
    private var mDamageProtocol: DamageProtocol? = null
    private var mBooking: Booking? = null
    /**
     * Replaced in onCreate by the intent extra, or by 0 when that extra is absent.
     */
    private var mSelectedDamageCategoryIndex: Int = -1
    /**
     * Null until a location is tapped, and reset when the category changes. The continue button is
     * enabled only while this is set.
     */
    private var mSelectedDamageLocation: DamageLocation? = null
    private var mConstraintLayout: ConstraintLayout? = null
    private var mDamageLocationImageView: ImageView? = null
    private var mSelectedDamageCategoryTitle: TextView? = null
    private var mContinueButton: MaterialButton? = null

    /**
     * IDs of the location buttons added to mConstraintLayout by the last render, so the next
     * render can remove them.
     */
    private val mAddedDamageLocationsButtonIds = ArrayList<Int>()

    companion object {
        const val ARGUMENT_DAMAGE_PROTOCOL = "ARGUMENT_DAMAGE_PROTOCOL"
        const val ARGUMENT_SELECTED_DAMAGE_CATEGORY = "ARGUMENT_SELECTED_DAMAGE_CATEGORY"
        const val ARGUMENT_BOOKING = "ARGUMENT_BOOKING"
    }

    /**
     * Only RESULT_OK from CreateDamageActivity is forwarded; it also closes this screen.
     */
    private val createDamageActivityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            overridePendingTransitionAndFinish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_damage)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val intent = intent
        mDamageProtocol = intent.getParcelableExtra(ARGUMENT_DAMAGE_PROTOCOL)
        mBooking = intent.getParcelableExtra(ARGUMENT_BOOKING)
        mSelectedDamageCategoryIndex = intent.getIntExtra(ARGUMENT_SELECTED_DAMAGE_CATEGORY, 0)
        mConstraintLayout = findViewById(R.id.scrollable_content)
        val changeDamageCategoryButton = findViewById<View>(R.id.change_damage_category)
        mSelectedDamageCategoryTitle = findViewById(R.id.damage_category_title)
        mDamageLocationImageView = findViewById(R.id.damage_location_image)
        mContinueButton = findViewById(R.id.continue_button)
        mDamageCategoriesNames = DamageProtocolHelper.getAllDamageCategoriesNames(mDamageProtocol)?.toTypedArray()

        // The category picker is offered only when there are two or more names; with one, none, or
        // a null list the button is hidden.
        if ((mDamageCategoriesNames?.size ?: 0) > 1) {
            changeDamageCategoryButton.visibility = View.VISIBLE
            changeDamageCategoryButton.setOnClickListener { onSelectDamageCategory()
            }
        } else {
            changeDamageCategoryButton.visibility = View.GONE
        }

        // The button is disabled until a location is chosen, so mSelectedDamageLocation is
        // normally set when this runs.
        mContinueButton?.setOnClickListener {
            val createDamageIntent = Intent(this, CreateDamageActivity::class.java)
            createDamageIntent.putExtra(ARGUMENT_BOOKING, mBooking)
            createDamageIntent.putExtra("ARGUMENT_DAMAGE_LOCATION", mSelectedDamageLocation)
            createDamageActivityResultLauncher.launch(createDamageIntent)
            overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
        }

        updateUI(mSelectedDamageCategoryIndex)
    }

    private fun onSelectDamageCategory() {
        val builder = MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
        // The dialog preselects the current index. Choosing any entry clears the location, because
        // locations belong to the previous category, and then re-renders.
        builder.setSingleChoiceItems(
            mDamageCategoriesNames,
            mSelectedDamageCategoryIndex
        ) { dialog, which ->
            mSelectedDamageLocation = null
            updateUI(which)
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * The index is stored before the lookups, so it is kept even if the early returns below skip
     * the render. An index outside the names list gives a null name, and a name with no matching
     * category also returns early. Both leave the old buttons and subtitle as they were.
     */
    private fun updateUI(damageCategoryIndex: Int) {
        mSelectedDamageCategoryIndex = damageCategoryIndex
        val damageCategoryName = mDamageCategoriesNames?.getOrNull(damageCategoryIndex)
        val selectedDamageCategory = mDamageProtocol?.categories?.firstOrNull { it.name == damageCategoryName
        } ?: return
        val damageLocationImage = mDamageLocationImageView ?: return
        mSelectedDamageCategoryTitle?.text = damageCategoryName

        // Without this removal every render, including each location tap, would stack a new set of
        // buttons on top of the old ones.
        for (buttonId in mAddedDamageLocationsButtonIds) {
            mConstraintLayout?.run {
                removeView(findViewById(buttonId))
            }
        }

        mAddedDamageLocationsButtonIds.clear()
        // The image is made square, as wide as the display minus the horizontal margin on both
        // sides. For example, a 1080 px display with a 48 px margin gives 984 x 984. The same
        // width is passed to the button helper for positioning.
        val imageLayoutParams: ViewGroup.LayoutParams = damageLocationImage.layoutParams
        val activityHorizontalMargin = resources.getDimension(R.dimen.activity_horizontal_margin).toInt()
        val imageWidth =
            PrintHelper.getDisplayWidth(this, false) - 2 * activityHorizontalMargin
        imageLayoutParams.width = imageWidth
        imageLayoutParams.height = imageWidth
        damageLocationImage.layoutParams = imageLayoutParams

        selectedDamageCategory.image?.url?.let {
            PrintHelper.picture(this, it, damageLocationImage, 0, false)
        }

        // Locations the helper cannot place return null and are skipped without being tracked.
        selectedDamageCategory.locations?.forEach { location ->
            val addedButton = DamageProtocolHelper.addDamageButtonForLocation(
                this,
                mConstraintLayout,
                imageWidth,
                damageLocationImage.id,
                location,
                true
            ) ?: return@forEach

            mAddedDamageLocationsButtonIds.add(addedButton.id)
            // The selected location's button is tinted dark accent. A tap stores the location and
            // re-renders the whole category, which moves this highlight.
            if (mSelectedDamageLocation?.id == location.id) {
                ViewCompat.setBackgroundTintList(
                    addedButton,
                    ContextCompat.getColorStateList(
                        this,
                        R.color.colorAccentDark
                    )
                )
            }
            addedButton.setOnClickListener {
                mSelectedDamageLocation = location
                updateUI(mSelectedDamageCategoryIndex)
            }
        }

        // With a location the subtitle shows its name in dark text and enables continue. Without
        // one it shows the please-select text in the disabled color and disables continue.
        val damageLocationSubtitle = findViewById<TextView>(R.id.damage_location_subtitle)
        if (mSelectedDamageLocation != null) {
            damageLocationSubtitle.text = mSelectedDamageLocation?.name
            damageLocationSubtitle.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorTextDark
                )
            )
            setContinueButtonEnabled(true)
        } else {
            damageLocationSubtitle.text = getString(R.string.common_please_select)
            damageLocationSubtitle.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorTextDisabled
                )
            )
            setContinueButtonEnabled(false)
        }
    }

    /**
     * Text color, background tint and isEnabled change together, so the look always matches the
     * clickable state.
     */
    private fun setContinueButtonEnabled(enabled: Boolean) {
        mContinueButton?.let {
            it.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (enabled) R.color.colorPrimary else R.color.colorTextDisabled
                )
            )
            ViewCompat.setBackgroundTintList(
                it,
                ContextCompat.getColorStateList(
                    this,
                    if (enabled) R.color.colorAccent else R.color.fiftyAlphaLightGray
                )
            )
            it.isEnabled = enabled
        }
    }

    /**
     * Up navigation closes this screen with the transition itself and returns false.
     */
    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "add_new_damage")
    }
}
