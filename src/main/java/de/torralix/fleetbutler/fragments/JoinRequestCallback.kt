package de.torralix.fleetbutler.fragments

import android.content.Context
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.activities.CarpoolJoinRequestActivity
import de.torralix.fleetbutler_sdk.models.CarpoolUser

/**
 * Ends a join request: the modal closes once the request is sent, and its progress is hidden
 * either way so a failed request can be corrected and sent again.
 */
class JoinRequestCallback(private val activity: CarpoolJoinRequestActivity?, context: Context) : BasicCallback<CarpoolUser>(context) {

    override fun success(result: CarpoolUser?) {
        super.success(result)
        activity?.setResult(android.app.Activity.RESULT_OK)
        activity?.finishActivity()
    }

    override fun finished() {
        super.finished()
        activity?.dismissGlobalProgress()
    }
}
