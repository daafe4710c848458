/*
 * Offers two ways to check a driving license. The digital button shows a progress overlay, asks
 * the Api for a link and opens it in a Custom Tab. If that request fails, it opens the manual
 * check through LicenseCheckHelper instead. The manual button opens the manual check directly.
 * Whenever the Custom Tab activity returns, whatever its result, the host activity is finished.
 */
package de.torralix.fleetbutler.fragments

import android.content.Intent
import android.app.PendingIntent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.LicenseCheckHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Link
import org.json.JSONObject

class DigitalLicenseCheckFragment : Fragment() {
    /**
     * Registered in a property initializer because launchers must exist before the fragment is
     * created; the result code is not looked at.
     */
    val customTabsResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            activity?.finish()
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_digital_license_check, container, false)

        view.findViewById<View>(R.id.digital_check).setOnClickListener {
            context?.let {context ->
                val progress = KProgressHUD.create(context)
                    .setCustomView(ProgressBar(context))
                    .setDimAmount(0.5f)
                // Dismissed in the callback's finished, not in success or failure.
                progress.show()
                Api.getInstance().performDigitalLicenseCheck(
                    context,
                    object : BasicCallback<Link>(context) {
                        override fun success(result: Link) {
                            openExternalLicenseCheck(result.href)
                        }

                        override fun failure(errorCode: Callback.Error, errorMessage: JSONObject?) {
                            activity?.let {
                                // Checks isAdded because the fragment may have been detached while
                                // the request was running.
                                if (isAdded) {
                                    LicenseCheckHelper.openManualCheck(it, true, true)
                                }
                            }
                        }

                        override fun finished() {
                            progress.dismiss()
                        }
                    })
            }
        }
        view.findViewById<View>(R.id.manual_license_check_layout).setOnClickListener {
            activity?.let {
                if (isAdded) {
                    LicenseCheckHelper.openManualCheck(it, false, true)
                }
            }
        }

        return view
    }

    internal fun openExternalLicenseCheck(url: String?) {
        context?.let {
            // Stops if the fragment was detached between the request and its response.
            if (!isAdded) return
            // Custom tab menu entry that switches to the manual check
            val info = WebRoutesHelper.MenuItem()
            info.label = it.getString(R.string.digital_license_validation_manual_check_button)
            // Wraps the manual-check intent with request code 0 and flags 0, so the menu entry in
            // the tab can fire it.
            info.intent = PendingIntent.getActivity(
                it,
                0,
                LicenseCheckHelper.getManualIntent(it, false, false),
                0
            )
            val builder = CustomTabsIntent.Builder()
            // The label was set just above; let only unwraps its nullable type.
            info.label?.let {
                builder.addMenuItem(
                    it,
                    info.intent
                )
            }
            val customTabsIntent = builder.build()
            // The link becomes the tab intent's data, and the intent goes through the result
            // launcher so that returning from the tab finishes the activity.
            customTabsIntent.intent.data = Uri.parse(url)
            customTabsResultLauncher.launch(customTabsIntent.intent)
        }
    }
}
