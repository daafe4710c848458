/*
 * Shows the selected team's friends referral offer. It sets a discount text built from the
 * campaign value, an info text, and an invite button that opens a share sheet with the referral's
 * sharing text. Without a selected team or referral the activity finishes at once. Otherwise the
 * screen is recorded as shown through TeamHelper.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.SharingHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler_sdk.Api

class FriendsReferralActivity : IndividualActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friends_referral)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val team = Api.getInstance().selectedTeam
        // The early return skips filling the views and recording the screen as shown.
        val referral = team?.referral ?: run {
            overridePendingTransitionAndFinish()
            return
        }
        findViewById<TextView>(R.id.referral_text).text = getString(
            R.string.friends_referral_discount_text,
            referral.campaignValue?.formatted
        )
        findViewById<TextView>(R.id.referral_info_text).text = getString(R.string.friends_referral_info_discount_text)

        // The view is looked up as nullable, so a layout without the invite view just gets no
        // listener.
        val inviteButton = findViewById<View?>(R.id.invite)
        inviteButton?.setOnClickListener {
            AnalyticsHelper.screenEvent(this, "invite_friends_clicked", null, null)
            val sendIntent = SharingHelper.getShareSheetIntent(referral.sharingText)
            // If getShareSheetIntent returns null, the click only logs the analytics event.
            if (sendIntent != null) {
                startActivity(sendIntent)
            }
        }
        // This is reached only when a referral exists, so a screen that finished early is not
        // marked as shown.
        TeamHelper.setFriendsReferralScreenShown(this)
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "friends_referral")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        // super is not called, so the default up navigation never runs and the activity closes
        // only through overridePendingTransitionAndFinish.
        return false
    }

}
