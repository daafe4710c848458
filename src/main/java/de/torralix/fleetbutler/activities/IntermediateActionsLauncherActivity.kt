package de.torralix.fleetbutler.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.hypertrack.hyperlog.HyperLog
import de.torralix.fleetbutler.helper.AnalyticsHelper

/**
 * Opens the web page of a free-floating booking (stopover, or the problem report on that page) in
 * the browser and closes itself at once; the caller does not read the result.
 */
class IntermediateActionsLauncherActivity : IndividualActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(ARGUMENT_INTERMEDIATE_ACTION_URL)
        if (url != null) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                setResult(Activity.RESULT_OK)
            } catch (e: ActivityNotFoundException) {
                HyperLog.w(TAG, "No app opens $url")
            }
        }
        finish()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this,
            if (intent.getBooleanExtra(ARGUMENT_PROBLEM_REPORT, false)) "intermediate_action_problem_report" else "intermediate_action")
    }

    companion object {
        private const val TAG = "IntermediateActionsLauncher"
        const val ARGUMENT_INTERMEDIATE_ACTION_URL = "ARGUMENT_INTERMEDIATE_ACTION_URL"
        const val ARGUMENT_PROBLEM_REPORT = "ARGUMENT_PROBLEM_REPORT"
    }
}
