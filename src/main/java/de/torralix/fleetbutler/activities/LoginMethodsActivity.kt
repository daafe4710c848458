/*
 * Lets the user pick a login method from a parcelable list supplied by the caller, over a branded
 * background image with an optional overlay. The list feeds LoginMethodsAdapter, which also
 * receives the scroll listener and the empty-state view. Tapping EMAIL forwards this activity's
 * extras to LoginActivity and closes this screen. Tapping CARLOG opens the portal's SSO route in a
 * Chrome custom tab.
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.LoginMethodsAdapter
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.LoginMethodsHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import java.util.Locale

/**
 * Extends BaseActivity directly, unlike the modal screens.
 */
class LoginMethodsActivity : BaseActivity() {

    companion object {
        const val ARGUMENT_LOGIN_METHODS = "ARGUMENT_LOGIN_METHODS"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_methods)
        PrintHelper.setTransparentStatusBar(window)

        // Set Background
        PrintHelper.localPicture(
            this@LoginMethodsActivity,
            R.drawable.image_promotion_background,
            findViewById(R.id.background)
        )

        // Nullable because the overlay may not exist in the layout. A bool resource decides
        // whether it shows.
        val overlayView: View? = findViewById(R.id.overlay)
        overlayView?.visibility =
            if (resources.getBoolean(R.bool.show_background_image_overlay)) View.VISIBLE else View.GONE

        // A missing list finishes the activity, and return exits onCreate before any view setup
        // that depends on the list.
        val loginMethods =
            intent.getParcelableArrayListExtra<LoginMethodsHelper.LoginMethod>(ARGUMENT_LOGIN_METHODS)
                ?: run {
                    finish()
                    return
                }

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        val loginMethodsAdapter = LoginMethodsAdapter(
            this@LoginMethodsActivity,
            loginMethods
        )
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = loginMethodsAdapter
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this@LoginMethodsActivity,
                DividerItemDecoration.VERTICAL
            )
        )

        // Hidden up front and then handed to the adapter's applyEmptyState together with the list.
        val emptyView: View = findViewById(R.id.empty)
        emptyView.visibility = View.GONE
        val linearLayoutManager = LinearLayoutManager(this@LoginMethodsActivity)
        loginMethodsAdapter.applyScrollListener(recyclerView, linearLayoutManager)
        loginMethodsAdapter.applyEmptyState(recyclerView, emptyView)
        // Only EMAIL and CARLOG lead anywhere. Any other type is ignored on tap.
        loginMethodsAdapter.setOnItemClickListener { _, item ->
            when (item.type) {
                LoginMethodsHelper.EnumLoginMethod.EMAIL -> {
                    showEmailLogin()
                }

                LoginMethodsHelper.EnumLoginMethod.CARLOG -> {
                    // Joins the portal base address with the SSO path. The locale has no effect
                    // because only %s placeholders are used.
                    val portalUrl = String.format(
                        Locale.getDefault(),
                        "%s%s",
                        "https://portal.sharing.example",
                        "/auth/sso/carlog"
                    )
                    showWebLogin(portalUrl)
                }

                else -> {}
            }
        }
    }

    public override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "login_methods")
    }

    // region Login Methods

    override fun overridePendingTransitionExit() {
        // Do not override transition
    }

    /**
     * Forwards every extra this activity received, plus a close flag, so LoginActivity sees the
     * same arguments. finish() removes this screen from the back stack.
     */
    internal fun showEmailLogin() {
        val loginActivityIntent = Intent(this@LoginMethodsActivity, LoginActivity::class.java)
        // Pass the extras to the login activity
        val extras = intent.getExtras()
        if (extras != null) {
            loginActivityIntent.putExtras(extras)
        }
        loginActivityIntent.putExtra(
            "ARGUMENT_SHOULD_SHOW_CLOSE",
            true
        )
        startActivity(loginActivityIntent)
        finish()
    }

    private fun showWebLogin(url: String) {
        // Opens the URL in a Chrome custom tab instead of a WebView inside the app.
        WebRoutesHelper.openUrlInChromeTab(this@LoginMethodsActivity, url, true, false, true)
    }

// endregion
}
