/*
 * Lists the booking actions passed in through the intent and runs whichever one the user taps. An
 * action that requires a QR code first opens ImageCaptureActivity through a result launcher, and
 * the scanned value is acted on only when AppLinksHelper classifies it as a QR-code link. Any
 * other action goes straight to BookingActionHelper. Both paths report through the same listener,
 * which shows the shared progress HUD while the action runs and, when it ends with a message,
 * shows either a success dialog or an error.
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.BookingActionsAdapter
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.helper.AcknowledgementHelper
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.AppLinksHelper
import de.torralix.fleetbutler.helper.BookingActionHelper
import de.torralix.fleetbutler.helper.ErrorHelper
import de.torralix.fleetbutler_sdk.models.AppUserNotification
import de.torralix.fleetbutler_sdk.models.BookingAction

class BookingActionsActivity : IndividualBluetoothConnectionAwareActivity() {

    /**
     * This is shared by every action run and is set in onCreate before the intent is read, so it
     * exists even when no actions are listed.
     */
    private var mProgressHUD: KProgressHUD? = null
    internal var mSuccessDialog: MaterialDialog? = null

    /**
     * The launcher is registered as a field initializer so that it exists before the activity
     * starts, as the Activity Result API requires. A result counts only when it has RESULT_OK and
     * a string under the scanned-code extra; anything else is dropped silently.
     */
    val imageCaptureActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val qrData = result.data?.getStringExtra("ARGUMENT_SCANNED_QR_CODE")
                    ?: return@registerForActivityResult
                val uri = Uri.parse(qrData)
                // Any scanned value that AppLinksHelper does not classify as QR_CODE is ignored,
                // and the user gets no feedback.
                if (uri != null && AppLinksHelper.getAppLinksType(uri) == AppLinksHelper.EnumAppLinksType.QR_CODE) {
                    // Valid QR-Code tag
                    BookingActionHelper.handleQrCodeActions(this, uri, bookingActionListener)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_actions)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mProgressHUD = setupGlobalProgressView()

        // Without the action list the activity stops here with the layout set but no adapter
        // attached, so nothing is listed.
        val bookingActions: List<BookingAction> =
            intent.getParcelableArrayListExtra(ARGUMENT_BOOKING_ACTIONS) ?: return

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = BookingActionsAdapter(this, bookingActions)

        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, linearLayoutManager.orientation))

        adapter.applyScrollListener(recyclerView, LinearLayoutManager(this))

        adapter.applyEmptyState(
            recyclerView,
            findViewById<View?>(R.id.empty)
        )

        // Because enforceQrCode is nullable, only an explicit true takes the scanner path. Null or
        // false runs the action directly, passing the id as a string, or null when the action has
        // no id.
        adapter.setOnItemClickListener { _, bookingAction ->
            if (bookingAction.enforceQrCode == true) {
                showQrCodeReader(bookingAction.name)
            } else {
                // handle regular action using the general BookingActionHelper
                BookingActionHelper.handleBookingAction(
                    this,
                    bookingAction.id?.toString(),
                    bookingActionListener
                )
            }
        }
    }

    /**
     * The action name becomes the scanner's info text, and the feature extra asks
     * ImageCaptureActivity for QR scanning. The scan comes back through
     * imageCaptureActivityResultLauncher.
     */
    private fun showQrCodeReader(actionName: String?) {
        val qrCodeReaderIntent = Intent(this, ImageCaptureActivity::class.java)
        qrCodeReaderIntent.putExtra("ARGUMENT_INFO_TEXT", actionName)
        qrCodeReaderIntent.putExtra(
            "ARGUMENT_CAMERA_PERMISSION_TEXT",
            getString(R.string.camera_permission_qr_code_scanner_info_text)
        )
        qrCodeReaderIntent.putExtra("ARGUMENT_FEATURE_QR_CODE_SCAN", true)
        imageCaptureActivityResultLauncher.launch(qrCodeReaderIntent)
    }

    /**
     * Being a getter, it builds a fresh listener on each access. That works because the listener
     * holds no state of its own and only calls back into the activity.
     */
    private val bookingActionListener: BookingActionHelper.BookingActionListener
        get() = object : BookingActionHelper.BookingActionListener {
            override fun onBookingActionHandlingStarted() {
                showGlobalProgress()
            }

            // A null message closes the progress HUD without showing any dialog.
            override fun onBookingActionHandlingFinished(message: String?) {
                dismissGlobalProgress()
                if (message != null) {
                    mSuccessDialog = AcknowledgementHelper.showSuccessDialog(
                        this@BookingActionsActivity, message, null
                    )
                }
            }

            override fun onBookingActionHandlingFailed(message: String?) {
                dismissGlobalProgress()
                if (message != null) {
                    ErrorHelper.showError(this@BookingActionsActivity, message)
                }
            }

            override fun onReceivedCreateBookingNotification(
                appUserNotification: AppUserNotification,
                staticLinkData: Uri?
            ) {
                // We do not expect such a notification here
            }
        }

    /**
     * The isShowing checks keep show and dismiss from running twice. With a null HUD both
     * comparisons are false, so neither helper does anything, and both skip work while the
     * activity is finishing.
     */
    private fun showGlobalProgress() {
        if (!isFinishing && mProgressHUD?.isShowing == false) {
            mProgressHUD?.show()
        }
    }

    private fun dismissGlobalProgress() {
        if (!isFinishing && mProgressHUD?.isShowing == true) {
            mProgressHUD?.dismiss()
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "booking_actions")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    companion object {
        const val QRCODE_READER_REQUEST = 5
        const val ARGUMENT_BOOKING_ACTIONS = "ARGUMENT_BOOKING_ACTIONS"
    }

}
