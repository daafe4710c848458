/*
 * Hosts a navigation graph for taking a photo or scanning a QR code and returns the outcome to the
 * caller as an activity result. onCreate copies the caller's extras into the graph's start
 * arguments. The public callbacks onImageTaken and onQrCodeDetected put the file or the raw code
 * text into a RESULT_OK intent and close the screen. Camera permission is requested on demand. A
 * grant recreates the activity. A permanent denial offers the app settings page, and on return the
 * permission is checked again to decide between restarting and finishing.
 */
package de.torralix.fleetbutler.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.mlkit.vision.barcode.Barcode
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.helper.AnalyticsHelper
import java.io.File

class ImageCaptureActivity : ModalBluetoothConnectionAwareActivity() {

    companion object {
        /**
         * These keys serve both as Intent extras from the caller and as navigation start
         * arguments, so callers and destinations must use the same constants.
         */
        const val ARGUMENT_CAMERA_PERMISSION_TEXT = "ARGUMENT_CAMERA_PERMISSION_TEXT"
        const val ARGUMENT_FEATURE_QR_CODE_SCAN = "ARGUMENT_FEATURE_QR_CODE_SCAN"
        const val ARGUMENT_INFO_TEXT = "ARGUMENT_INFO_TEXT"
        const val ARGUMENT_SCANNED_QR_CODE = "ARGUMENT_SCANNED_QR_CODE"
        const val ARGUMENT_TAKEN_IMAGE = "ARGUMENT_TAKEN_IMAGE"
        /**
         * Matched in onRequestPermissionsResult so that results from other requests are ignored.
         */
        private const val REQUEST_CAMERA_PERMISSION = 11
        private val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)

        /**
         * Returns true only if every entry in PERMISSIONS_REQUIRED is granted. It sits in the
         * companion so callers can check without an instance.
         */
        fun hasPermissions(context: Context): Boolean {
            for (permission in PERMISSIONS_REQUIRED) {
                if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Created in onCreate and cleared in onDestroy. Because showProgress and hideProgress use safe
     * calls, they do nothing once this is null.
     */
    private var mProgressHUD: KProgressHUD? = null
    /**
     * Falls back to an empty string when the caller sends no text. It becomes the message of the
     * settings dialog.
     */
    private var mCameraPermissionText = ""

    /**
     * Lazy, so the lookup happens on first use in onCreate, after setContentView has inflated the
     * nav host.
     */
    private val mNavigationController: NavController by lazy {
        findNavController(
            R.id.nav_host_fragment
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_capture)

        // Setup global progress
        mProgressHUD = setupGlobalProgressView()

        mCameraPermissionText = intent.getStringExtra(ARGUMENT_CAMERA_PERMISSION_TEXT) ?: ""

        // The QR flag defaults to false when absent. The info text is passed through even when it
        // is null.
        val bundle = Bundle()
        bundle.putBoolean(
            ImageCaptureActivity.ARGUMENT_FEATURE_QR_CODE_SCAN,
            intent.getBooleanExtra(ImageCaptureActivity.ARGUMENT_FEATURE_QR_CODE_SCAN, false)
        )
        bundle.putString(
            ImageCaptureActivity.ARGUMENT_INFO_TEXT,
            intent.getStringExtra(ImageCaptureActivity.ARGUMENT_INFO_TEXT)
        )
        // Runs on every onCreate, including after recreate(), so the graph restarts from its start
        // destination with fresh arguments.
        mNavigationController.setGraph(R.navigation.image_capture_navigation_graph, bundle)
    }

    fun onImageTaken(imageFile: File) {
        val result = Intent()
        // File is Serializable, so this uses the Serializable overload, and the caller must read
        // it with getSerializableExtra.
        result.putExtra(ARGUMENT_TAKEN_IMAGE, imageFile)
        setResult(Activity.RESULT_OK, result)
        overridePendingTransitionAndFinish()
    }

    fun onQrCodeDetected(qrCode: Barcode) {
        val result = Intent()
        // Only the raw string value is returned, not the Barcode object.
        result.putExtra(ARGUMENT_SCANNED_QR_CODE, qrCode.rawValue)
        setResult(Activity.RESULT_OK, result)
        overridePendingTransitionAndFinish()
    }

    /**
     * The exit transition override is applied right after finish() so the closing animation
     * replaces the default one.
     */
    fun overridePendingTransitionAndFinish() {
        finish()
        overridePendingTransitionExit()
    }

    fun showProgress() {
        // The guards stop a second show and any show on a finishing activity, which avoids window
        // errors.
        if (!isFinishing && mProgressHUD?.isShowing != true) {
            mProgressHUD?.show()
        }
    }

    fun hideProgress() {
        if (!isFinishing && mProgressHUD?.isShowing == true) {
            mProgressHUD?.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mProgressHUD = null
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "image_capture")
    }

    /**
     * recreate() reruns onCreate, which rebuilds the navigation graph now that the permission is
     * held.
     */
    private fun restartActivity() {
        recreate()
    }

    //region Camera Permission

    // Re-checks the permissions after returning from the app settings screen
    // and restarts the activity if they were granted, otherwise closes it.
    val settingsResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored, because the settings screen gives none that matters.
            // Only the current permission state decides.
            if (hasPermissions(this)) {
                restartActivity()
            } else {
                finish()
            }
        }

    fun askForCameraPermission() {
        // Below API 23 permissions are granted at install time, so nothing is requested there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !hasPermissions(this)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSION
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result means the request was interrupted. In that case nothing happens and
            // the activity stays as it is.
            if (grantResults.isNotEmpty()) {
                // Only the camera permission is requested, so this loop normally runs once.
                for (i in grantResults) {
                    when (i) {
                        PackageManager.PERMISSION_GRANTED -> {
                            restartActivity()
                        }
                        PackageManager.PERMISSION_DENIED -> {
                            handleDeniedPermission()
                        }
                    }
                }
            }
        }
    }

    private fun handleDeniedPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // A false here after a denial means the system will no longer show the prompt, so only
            // the settings page can grant the permission. A true means a plain denial, and the
            // activity closes.
            if (!this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                if (isFinishing) return  // Do not show dialog if activity is finishing.
                val alertDialog = MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
                alertDialog.setTitle(getString(R.string.camera_permission_title))
                alertDialog.setMessage(mCameraPermissionText)
                alertDialog.setPositiveButton(getString(R.string.intro_screen_change_settings_button)) { dialog: DialogInterface, _: Int ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // A "package" URI makes the settings screen open this app's own details page.
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    // Launching through the registered launcher is what triggers the re-check when
                    // the user comes back.
                    settingsResultLauncher.launch(intent)
                    dialog.dismiss()
                }
                alertDialog.show()
            } else {
                finish()
            }
        }
    }

    //endregion
}
