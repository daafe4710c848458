package de.torralix.fleetbutler.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.IntroGeneralFragment
import de.torralix.fleetbutler.fragments.IntroPermissionFragment
import de.torralix.fleetbutler.fragments.IntroUserPinFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.ErrorHelper
import de.torralix.fleetbutler.helper.UserPinHelper
import de.torralix.fleetbutler_sdk.Api

/**
 * The intro of the first start: the pages still needed (location permission, then a PIN for a
 * signed-in user whose team asks for one), one after the other. A page moves on by itself when its
 * job is done (goToNextPage()); the next button asks the page first. After the last page the app
 * goes on through RoutingActivity with the extras it came with.
 */
class IntroActivity : ModalActivity() {

    companion object {
        private const val PREF_INTRO_SHOWN = "PREF_INTRO_SHOWN"

        /**
         * Only a first start that lacks the location permission needs the intro.
         */
        @JvmStatic
        fun isIntroNeeded(context: Context): Boolean {
            return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_INTRO_SHOWN, false)
                    && isLocationPermissionNeeded(context)
        }

        private fun isLocationPermissionNeeded(context: Context) =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        findViewById<View>(R.id.next).setOnClickListener { goToNextPage() }
        // A recreated screen keeps the page the fragment manager restored.
        if (savedInstanceState == null) {
            showPageAfter(null)
        }
    }

    fun goToNextPage() {
        val current = supportFragmentManager.findFragmentById(R.id.frame)
        if (current is IntroGeneralFragment && !current.canMoveFurther()) {
            current.cantMoveFurtherErrorMessage()?.let { ErrorHelper.onApiError(this, it) }
            return
        }
        showPageAfter(current)
    }

    private fun showPageAfter(current: Fragment?) {
        val next: Fragment? = when {
            current == null && isLocationPermissionNeeded(this) -> IntroPermissionFragment.newInstance(
                R.color.colorAccent, R.color.colorTextDark, R.drawable.img_location_3d_image,
                getString(R.string.location_permission_search_title), getString(R.string.location_permission_search_info_text))
            current !is IntroUserPinFragment && Api.getInstance().currentUser != null && UserPinHelper.isPinCreationNeeded(this) -> IntroUserPinFragment.newInstance(
                R.color.colorAccent, R.color.colorTextDark, R.drawable.img_lock_3d_image,
                getString(R.string.intro_screen_pin_title_label), getString(R.string.intro_screen_pin_info_text), false, false)
            else -> null
        }
        if (next != null) {
            supportFragmentManager.beginTransaction().replace(R.id.frame, next).commit()
            return
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_INTRO_SHOWN, true).apply()
        val intent = Intent(this, RoutingActivity::class.java)
        this.intent.extras?.let { intent.putExtras(it) }
        startActivity(intent)
        finish()
        overridePendingTransitionExit()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "intro")
    }
}
