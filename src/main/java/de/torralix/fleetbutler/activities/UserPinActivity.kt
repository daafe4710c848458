/*
 * Shows a modal screen that hosts an IntroUserPinFragment in the frame container and hands it the
 * screen's colours, image and texts, plus two mode flags read from the launching Intent. A close
 * button finishes the screen, and this class sets no result of its own anywhere.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.View
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.IntroUserPinFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper

class UserPinActivity : ModalBluetoothConnectionAwareActivity() {

    /**
     * Intent keys and a result code that callers use to start this screen.
     */
    companion object {
        @JvmField
        val RESULT_SUCCESS = 1
        @JvmField
        val ARGUMENT_PIN_ENTRY_MODE = "ARGUMENT_PIN_ENTRY_MODE"
        @JvmField
        val ARGUMENT_PIN_ENTRY_FOR_BIOMETRIC_ALLOWANCE = "ARGUMENT_PIN_ENTRY_FOR_BIOMETRIC_ALLOWANCE"
    }

    /**
     * Read once in onCreate from the Intent, false when the extra is absent, and passed unchanged
     * to the fragment.
     */
    private var mIsPinEntryMode = false

    private var mIsBiometricAllowancePinEntryMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_pin)

        mIsPinEntryMode = intent.getBooleanExtra(ARGUMENT_PIN_ENTRY_MODE, false)

        mIsBiometricAllowancePinEntryMode = intent.getBooleanExtra(ARGUMENT_PIN_ENTRY_FOR_BIOMETRIC_ALLOWANCE, false)

        val titleText = getString(R.string.intro_screen_pin_title_label)
        val infoText = getString(R.string.intro_screen_pin_info_text)

        val fragment = IntroUserPinFragment.newInstance(
                R.color.colorAccent,
                R.color.colorTextDark,
                R.drawable.img_lock_3d_image,
                titleText,
                infoText,
                mIsPinEntryMode,
                mIsBiometricAllowancePinEntryMode)

        // replace() rather than add(), so the frame holds only this fragment after each onCreate.
        supportFragmentManager.beginTransaction().replace(R.id.frame, fragment).commit()

        findViewById<View>(R.id.close).setOnClickListener { finishActivity() }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "user_pin")
    }

    /**
     * Finishes without calling setResult, then calls overridePendingTransitionExit in that order.
     */
    fun finishActivity() {
        finish()
        overridePendingTransitionExit()
    }
}
