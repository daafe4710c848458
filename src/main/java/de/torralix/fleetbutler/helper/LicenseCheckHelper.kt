package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.DigitalLicenseCheckActivity
import de.torralix.fleetbutler.activities.ManualLicenseCheckActivity

/**
 * Entry to the driving licence check: the digital check first; its screen falls back to the
 * manual check (entering the licence number) when the digital one cannot be started.
 */
object LicenseCheckHelper {

    @JvmStatic
    fun start(activity: Activity?) {
        activity ?: return
        activity.startActivity(Intent(activity, DigitalLicenseCheckActivity::class.java))
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
    }

    /**
     * @param isFallback the digital check failed, the manual screen says so
     * @param isAnimated slide the screen in; without it the screen appears without animation
     */
    @JvmStatic
    fun openManualCheck(activity: Activity, isFallback: Boolean, isAnimated: Boolean) {
        activity.startActivity(getManualIntent(activity, isFallback, isAnimated))
        if (isAnimated) {
            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
        }
    }

    /**
     * The intent also serves as the custom tab's menu entry, where no caller can set a transition,
     * so a screen that is not animated is asked for through the intent flags.
     */
    @JvmStatic
    fun getManualIntent(context: Context, isFallback: Boolean, isAnimated: Boolean): Intent {
        val intent = Intent(context, ManualLicenseCheckActivity::class.java)
        intent.putExtra(ManualLicenseCheckActivity.ARGUMENT_IS_FALLBACK, isFallback)
        if (!isAnimated) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        return intent
    }
}
