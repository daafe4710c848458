package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.NewPayinSourceResponse
import de.torralix.fleetbutler_sdk.models.PayinSource
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Adds a payment method that the payment provider sets up in the app (the server handed out a
 * public key and a client secret instead of a web page). Confirming completes the setup at the
 * address the server gave; the new payment method is returned as RESULT_SELECTED_PAYIN_SOURCE so a
 * purchase in selection mode can use it at once.
 */
class AddNewPayInSourceActivity : IndividualActivity() {

    private var mNewPayinSource: NewPayinSourceResponse? = null
    private lateinit var mProgressHUD: KProgressHUD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_pay_in_source)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.add_new_pay_in_source_title)

        mNewPayinSource = intent.getParcelableExtra("ADD_PAYMENT_METHOD_DATA")
        mProgressHUD = KProgressHUD.create(this).setCustomView(ProgressBar(this)).setDimAmount(0.5f)
        findViewById<View>(R.id.add).setOnClickListener { confirmSetup() }
    }

    private fun confirmSetup() {
        val url = mNewPayinSource?.newPayinSourceSetupUrl ?: return showError()
        findViewById<View>(R.id.add).isEnabled = false
        mProgressHUD.show()
        val mainHandler = Handler(Looper.getMainLooper())
        OkHttpClient().newCall(Request.Builder().url(url).build()).enqueue(object : okhttp3.Callback {
            override fun onResponse(call: Call, response: Response) {
                val payinSource = response.use { if (it.isSuccessful) PayinSource.fromJSON(it.body?.string()) else null }
                mainHandler.post { onSetupDone(payinSource) }
            }

            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { onSetupDone(null) }
            }
        })
    }

    private fun onSetupDone(payinSource: PayinSource?) {
        if (isFinishing) return
        mProgressHUD.dismiss()
        if (payinSource == null) return showError()
        setResult(RESULT_OK, Intent().putExtra(PayInSourcesActivity.RESULT_SELECTED_PAYIN_SOURCE, payinSource))
        overridePendingTransitionAndFinish()
    }

    private fun showError() {
        findViewById<View>(R.id.add).isEnabled = true
        Toast.makeText(this, R.string.add_new_pay_in_source_error, Toast.LENGTH_LONG).show()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "add_new_pay_in_source")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }
}
