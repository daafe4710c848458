/*
 * Collects a damage kind, a description and a photo, then creates the damage for the booking and
 * attaches the photo in a second request. Every input change calls updateCreateButton, which
 * checks the shared fields mSelectedKindIndex, mDescription and mCurrentPhotoFile. The camera
 * result fills the photo field, and a tap on the create card runs createDamage. Each success path
 * of the requests ends in finishWithSuccess, while a failed damage request leaves the screen open
 * for another try.
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.ImageHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.ui.SquaredImageView
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Booking
import de.torralix.fleetbutler_sdk.models.Damage
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.util.Calendar

/**
 * Reports a damage for the flow without damage locations: kind, description and a photo are all
 * required. Ends with RESULT_OK once the damage (and its photo) is sent, so the list reloads.
 */
class DeprecatedCreateDamageActivity : IndividualBluetoothConnectionAwareActivity() {

    private var mBooking: Booking? = null
    /**
     * -1 means no kind is chosen yet; it is also handed to the choice dialog as the checked item,
     * so nothing is preselected.
     */
    private var mSelectedKindIndex = -1
    /**
     * Set only by the camera result, to the resized copy of the photo; it stays null until a photo
     * arrives, and the button needs it.
     */
    private var mCurrentPhotoFile: File? = null
    private lateinit var mKind: TextView
    private lateinit var mDescription: EditText
    private lateinit var mImage: SquaredImageView
    private lateinit var mCreateDamage: CardView
    private lateinit var mProgressHUD: KProgressHUD

    /**
     * Registered in a field initializer so that registration happens before the activity is
     * started, as the Activity Result API requires.
     */
    private val mImageCaptureActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val image = result.data?.getSerializableExtra("ARGUMENT_TAKEN_IMAGE") as? File
        // A cancelled capture or a missing file keeps the earlier photo and leaves the hint
        // visible.
        if (result.resultCode != RESULT_OK || image == null) return@registerForActivityResult
        findViewById<View>(R.id.take_photo_hint).visibility = View.GONE
        mCurrentPhotoFile = ImageHelper.resizeImageFile(this, image, 1000)
        // Preview width is the display width from PrintHelper converted to pixels, minus the
        // horizontal margin on both sides; for example 1080 px and a 48 px margin give 1080 - 96 =
        // 984 px.
        val width = PrintHelper.dpToPx(PrintHelper.getDisplayWidth(this, true)) - 2 * resources.getDimension(R.dimen.activity_horizontal_margin).toInt()
        mImage.layoutParams.width = width
        mImage.requestLayout()
        mCurrentPhotoFile?.let { PrintHelper.squarePicture(this, it, mImage, width) }
        updateCreateButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_damage)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mBooking = intent.getParcelableExtra("ARGUMENT_BOOKING")
        mProgressHUD = KProgressHUD.create(this).setCustomView(ProgressBar(this)).setDimAmount(0.5f)

        // This flow knows no damage locations.
        findViewById<View>(R.id.location).visibility = View.GONE
        val kindNames = PrintHelper.getAllDamageKindNames(this).toTypedArray<CharSequence>()
        mKind = findViewById(R.id.kind)
        mKind.setOnClickListener {
            // Passing the current index reopens the dialog with the earlier choice checked.
            MaterialAlertDialogBuilder(this).setSingleChoiceItems(kindNames, mSelectedKindIndex) { dialog, which ->
                mSelectedKindIndex = which
                // Only the index is kept; createDamage turns it into the kind through
                // PrintHelper.getDamageKindEnum.
                mKind.text = "${getString(R.string.create_damage_kind_button)}: ${kindNames[which]}"
                dialog.dismiss()
                updateCreateButton()
            }.show()
        }
        mImage = findViewById(R.id.image)
        findViewById<View>(R.id.image_frame).setOnClickListener { openCamera() }
        mDescription = findViewById(R.id.description)
        mDescription.doAfterTextChanged { updateCreateButton() }
        mCreateDamage = findViewById(R.id.create)
        mCreateDamage.setOnClickListener { createDamage() }
        // Runs once with nothing chosen, so the button starts disabled.
        updateCreateButton()
    }

    private fun updateCreateButton() {
        // All three inputs are required: a kind, a description that is not blank, and a photo.
        enableCreateButton(mSelectedKindIndex != -1 && !mDescription.text.isNullOrBlank() && mCurrentPhotoFile != null)
    }

    private fun enableCreateButton(enable: Boolean) {
        mCreateDamage.isEnabled = enable
        mCreateDamage.setCardBackgroundColor(ContextCompat.getColor(this, if (enable) R.color.colorWhiteLabelCriticalButton else R.color.colorLightLightGray))
    }

    private fun openCamera() {
        val intent = Intent(this, ImageCaptureActivity::class.java)
        intent.putExtra("ARGUMENT_CAMERA_PERMISSION_TEXT", getString(R.string.camera_permission_damage_report_info_text))
        mImageCaptureActivityResultLauncher.launch(intent)
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    private fun createDamage() {
        // Without a booking id the tap does nothing and the button stays enabled.
        val bookingId = mBooking?.id ?: return
        // Disabled while the request runs, so a second tap sends nothing twice.
        enableCreateButton(false)
        mProgressHUD.show()
        val builder = Api.ParamsForCreateDamagesForBookingBuilder()
            .setKind(PrintHelper.getDamageKindEnum(mSelectedKindIndex))
            .setDescription(mDescription.text.toString())
            .setReportedAt(Calendar.getInstance())
        // The damage is created first; the photo can only be attached once the server has returned
        // the new damage's id.
        Api.getInstance().createDamagesForBooking(this, bookingId.toString(), builder, object : BasicCallback<Damage>(this) {
            override fun success(result: Damage?) {
                super.success(result)
                val damageId = result?.id
                val photo = mCurrentPhotoFile
                // Without an id the photo is not uploaded, yet the screen still closes with
                // RESULT_OK.
                if (damageId == null || photo == null) return finishWithSuccess()
                try {
                    Api.getInstance().addImageToDamage(this@DeprecatedCreateDamageActivity, damageId.toString(),
                        Api.ParamsForAddImageToDamageBuilder().setFile(photo), object : BasicCallback<Damage>(this@DeprecatedCreateDamageActivity) {
                            // Overriding finished rather than success closes the screen whether or
                            // not the photo upload succeeds.
                            override fun finished() {
                                super.finished()
                                finishWithSuccess()
                            }
                        })
                } catch (e: FileNotFoundException) {
                    // The damage is reported; only its photo is lost.
                    finishWithSuccess()
                }
            }

            override fun failure(error: Callback.Error, json: JSONObject?) {
                super.failure(error, json)
                mProgressHUD.dismiss()
                // Re-enables the button from the current inputs so the user can send again.
                updateCreateButton()
            }
        })
    }

    /**
     * Every success path ends here; the HUD is dismissed before the activity closes.
     */
    private fun finishWithSuccess() {
        mProgressHUD.dismiss()
        setResult(RESULT_OK)
        finish()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "create_damage_deprecated")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }
}
