package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.ErrorHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.UserPinHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.SignInResponse
import org.json.JSONObject

/**
 * Sign-in with e-mail and password. A successful sign-in counts as a fresh authentication for the
 * PIN rules, like the one UserReAuthenticationActivity asks for, and restarts the app through
 * RoutingActivity with the extras it was opened with (links, team).
 */
class LoginActivity : ModalActivity() {

    private var mProgressHUD: KProgressHUD? = null

    private lateinit var mEmailEditText: EditText

    private lateinit var mPasswordEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        mProgressHUD = setupGlobalProgressView()

        // The simple mode (opened over the welcome map) leaves out the promotion background.
        if (!intent.getBooleanExtra("ARGUMENT_SIMPLE_UI_MODE", false)) {
            PrintHelper.localPicture(this, R.drawable.image_promotion_background, findViewById(R.id.background))
        }
        val closeButton = findViewById<View>(R.id.close)
        if (intent.getBooleanExtra("ARGUMENT_SHOULD_SHOW_CLOSE", false)) {
            closeButton.visibility = View.VISIBLE
            closeButton.setOnClickListener {
                finish()
                overridePendingTransitionExit()
            }
        }

        mEmailEditText = findViewById(R.id.email)
        mPasswordEditText = findViewById(R.id.password)
        findViewById<View>(R.id.login_button).setOnClickListener { signIn() }
        findViewById<View>(R.id.forgot_password_button).setOnClickListener { openPasswordReset() }

        // Signed out to reset the password (see UserReAuthenticationActivity): the reset page opens
        // once, not again when the screen is recreated.
        if (savedInstanceState == null && intent.getBooleanExtra("ARGUMENT_PASSWORD_RESET_REQUESTED", false)) {
            openPasswordReset()
        }
    }

    private fun signIn() {
        mProgressHUD?.show()
        val params = Api.ParamsForSignInBuilder().setEmail(mEmailEditText.text.toString().trim()).setPassword(mPasswordEditText.text.toString())
        Api.getInstance().signIn(this, params, object : BasicCallback<SignInResponse>(this) {
            override fun success(signInResponse: SignInResponse) {
                AnalyticsHelper.login(this@LoginActivity)
                UserPinHelper.saveLastSuccessfulUserAuthenticationTimestamp(this@LoginActivity)
                val intent = Intent(this@LoginActivity, RoutingActivity::class.java)
                this@LoginActivity.intent.extras?.let { intent.putExtras(it) }
                // The sign-in screens must not stay below the dashboard.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }

            override fun failure(error: Callback.Error, errorJson: JSONObject?) {
                // The backend answers an unknown e-mail or a wrong password with NOT_FOUND.
                if (error == Callback.Error.NOT_FOUND) {
                    ErrorHelper.onApiError(this@LoginActivity, getString(R.string.login_login_failed_error))
                } else {
                    super.failure(error, errorJson)
                }
            }

            override fun finished() {
                if (!isFinishing) mProgressHUD?.dismiss()
            }
        })
    }

    /**
     * The password is reset on the portal of the backend the app talks to, which mails the link.
     */
    private fun openPasswordReset() {
        AnalyticsHelper.trackCustomScreen(this, AnalyticsHelper.SCREEN_NAME_FORGOT_PASSWORD)
        val api = Api.getInstance()
        WebRoutesHelper.openUrlInChromeTab(this, "${api.backendScheme}://${api.backendDomain}/users/password/new", true, false, true)
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, AnalyticsHelper.SCREEN_NAME_LOGIN)
    }
}
