/*
 * Sets the modal title and hands the family from the intent extras to the invitation fragment.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.fragments.InviteFamilyMemberFragment
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.Family

/**
 * Modal from which the organizer copies or shares the family's invitation link.
 */
class InviteFamilyMemberActivity : RoundEdgeModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setModalTitle(getString(R.string.invite_family_member_title))

        val family = intent.getParcelableExtra<Family>(InviteFamilyMemberFragment.ARGUMENT_FAMILY)
        // This runs on every onCreate, recreation included. A new fragment instance therefore
        // replaces the one the fragment manager restored.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_frame, InviteFamilyMemberFragment.newInstance(family))
            .commit()
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "invite_family_member")
    }
}
