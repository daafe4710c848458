/*
 * Shows a dialog-style screen that re-checks the signed-in user by sending their email and the
 * typed password to Api.signIn. It reports the outcome through setResultAndFinish. Two Intent
 * flags pick the mode. The forgot-PIN flag switches the title and the info text, and the
 * too-many-attempts flag stops dismissal by outside touch and by back press. In that mode, leaving
 * also reports RESULT_FAILURE instead of RESULT_CANCELED. A forgot-password dialog offers to clear
 * the stored PIN data and sign out.
 */
package de.torralix.fleetbutler.activities

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.AccountHelper
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.ErrorHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.UserPinHelper
import de.torralix.fleetbutler.helper.spanWith
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.SignInResponse
import org.json.JSONObject

class UserReAuthenticationActivity : DialogBluetoothConnectionAwareActivity() {

    companion object {
        /**
         * Result codes 1 and 2 differ from the platform's RESULT_OK (-1) and RESULT_CANCELED (0),
         * so a caller can tell all four apart.
         */
        @JvmField
        val RESULT_SUCCESS = 1
        @JvmField
        val RESULT_FAILURE = 2
        @JvmField
        val ARGUMENT_FORGOT_PIN_MODE = "ARGUMENT_PIN_ENTRY_MODE"
        @JvmField
        val ARGUMENT_TOO_MANY_ATTEMPTS_MODE = "ARGUMENT_TOO_MANY_ATTEMPTS_MODE"
    }

    private var mIsForgotPinMode = false

    private var mIsTooManyAttemptsMode = false

    /**
     * Created in onCreate, and shown and hidden only through showProgress.
     */
    private var mProgressHUD: KProgressHUD? = null

    private var mPasswordEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_authentication)

        setDialogActivityWidth()

        mIsForgotPinMode = intent.getBooleanExtra(ARGUMENT_FORGOT_PIN_MODE, false)

        mIsTooManyAttemptsMode = intent.getBooleanExtra(ARGUMENT_TOO_MANY_ATTEMPTS_MODE, false)

        // In too-many-attempts mode a touch outside the dialog does not close it, so the user must
        // pick a button or press back.
        setFinishOnTouchOutside(!mIsTooManyAttemptsMode)

        val progressBar = ProgressBar(this)
        mProgressHUD = KProgressHUD.create(this).setCustomView(progressBar).setDimAmount(0.5f)

        findViewById<TextView>(R.id.title).setText(if (mIsForgotPinMode) R.string.forgot_pin_title else R.string.reauthenticate_user_title)

        // If there is no email text, the info view keeps whatever text the layout gives it. With
        // an email, the too-many-attempts text replaces the mode text chosen just above.
        PrintHelper.getSafeUserEmailAddressText()?.let { userEmailAddress ->
            var infoText = getString(if (mIsForgotPinMode) R.string.forgot_pin_info_text else R.string.reauthenticate_user_info_text, userEmailAddress)
            if (mIsTooManyAttemptsMode) {
                infoText = getString(R.string.forgot_pin_many_attempts_info_text, userEmailAddress)
            }
            val spannable = SpannableString(infoText)
            spannable.spanWith(userEmailAddress) {
                what = StyleSpan(Typeface.BOLD)
                flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            }
            findViewById<TextView>(R.id.info_text).setText(spannable)
        }

        mPasswordEditText = findViewById(R.id.input_field)

        findViewById<View>(R.id.authenticate_button).setOnClickListener { authenticateUser() }

        // Cancel yields RESULT_FAILURE in too-many-attempts mode and RESULT_CANCELED otherwise,
        // the same split that onBackPressed uses.
        findViewById<View>(R.id.cancel_button).setOnClickListener {
            if (mIsTooManyAttemptsMode) {
                setResultAndFinish(RESULT_FAILURE)
            } else {
                setResultAndFinish(RESULT_CANCELED)
            }
        }

        findViewById<View>(R.id.forgot_password_button).setOnClickListener { handleForgotPassword() }
    }

    /**
     * Does nothing, with no message, when there is no current user or the input field was not
     * found. An empty field is still sent as an empty password.
     */
    private fun authenticateUser() {
        val currentUser = Api.getInstance().getCurrentUser()
        if (currentUser != null && mPasswordEditText != null) {
            showProgress(true)
            // The team is read before signing in and written back on success, so the selection
            // held before the call is the one set afterwards.
            val selectedTeam = Api.getInstance().getSelectedTeam()
            Api.getInstance().signIn(this, Api.ParamsForSignInBuilder().setEmail(currentUser.email).setPassword(mPasswordEditText!!.text.toString()),
                    object : BasicCallback<SignInResponse>(this) {
                        override fun success(signInResponse: SignInResponse) {
                            if (selectedTeam != null) {
                                Api.getInstance().setSelectedTeam(this@UserReAuthenticationActivity, selectedTeam)
                            }
                            // The authentication time is stored before finishing so that
                            // UserPinHelper can use it on later checks.
                            UserPinHelper.saveLastSuccessfulUserAuthenticationTimestamp(this@UserReAuthenticationActivity)
                            setResultAndFinish(RESULT_SUCCESS)
                        }

                        override fun failure(error: Callback.Error, errorJson: JSONObject?) {
                            when (error) {
                                // NOT_FOUND gets the login-failed message. Every other error goes
                                // to BasicCallback's default handling.
                                Callback.Error.NOT_FOUND -> ErrorHelper.onApiError(this@UserReAuthenticationActivity, getString(R.string.login_login_failed_error))
                                else -> super.failure(error, errorJson)
                            }
                        }

                        // Hides the HUD that was shown just before the sign-in call.
                        override fun finished() {
                            showProgress(false)
                        }
                    })
        }
    }

    private fun handleForgotPassword() {
        MaterialAlertDialogBuilder(this, R.style.WhiteLabelAlertDialog)
            .setTitle(R.string.forgot_password_dialog_title)
            .setMessage(getString(R.string.forgot_password_dialog_info_text))
            .setPositiveButton(getString(R.string.forgot_password_dialog_reset_password_button)) { _, _ ->
                // Clear user PIN
                UserPinHelper.clearUserPinPreferences(this@UserReAuthenticationActivity)

                AccountHelper.signOut(this@UserReAuthenticationActivity, true)
            }
            .setNegativeButton(getString(R.string.common_cancel))
                { dialog, _ -> dialog.cancel() }
            .show()
    }

    /**
     * Idempotent: show only if hidden and dismiss only if showing, so repeated calls are harmless.
     * Does nothing before onCreate has created the HUD.
     */
    fun showProgress(show: Boolean) {
        if (mProgressHUD != null) {
            if (show) {
                if (!mProgressHUD!!.isShowing) {
                    mProgressHUD!!.show()
                }
            } else {
                if (mProgressHUD!!.isShowing) {
                    mProgressHUD!!.dismiss()
                }
            }
        }
    }

    /**
     * In too-many-attempts mode back reports failure. Otherwise the default back handling finishes
     * with whatever result is set, RESULT_CANCELED by default.
     */
    override fun onBackPressed() {
        if (mIsTooManyAttemptsMode) {
            setResultAndFinish(RESULT_FAILURE)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The result must be set before finish() for the caller to receive it.
     */
    fun setResultAndFinish(result: Int) {
        setResult(result)
        finish()
        overridePendingTransitionExit()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "user_reauthentication")
    }
}
