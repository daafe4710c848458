/*
 * Shows a family's invite link and lets the user copy it to the clipboard or share it through a
 * share sheet. The Family arrives as a Parcelable argument read in onCreate. onCreateView shows
 * its inviteUrl, wires the invitation frame to copying and wires the main action to sharing. Both
 * actions read the same mFamily field and do nothing when it or its URL is null.
 */
package de.torralix.fleetbutler.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AcknowledgementHelper
import de.torralix.fleetbutler.helper.SharingHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Family

class InviteFamilyMemberFragment : Fragment() {

    private var mFamily: Family? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments == null) return
        // Stays null when newInstance was given a null family.
        mFamily = requireArguments().getParcelable(ARGUMENT_FAMILY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_invite_family_member, container, false)
        // A null family sets a null text, and the safe calls skip any of these ids the layout
        // lacks.
        view?.findViewById<TextView>(R.id.copy_subtitle)?.text = mFamily?.inviteUrl
        view?.findViewById<View>(R.id.invitation_frame)?.setOnClickListener {
            copyInvitationLink()
        }
        view?.findViewById<View>(R.id.main_action)?.setOnClickListener {
            shareInvitationLink()
        }
        return view
    }

    private fun copyInvitationLink() {
        val inviteUrl = mFamily?.inviteUrl ?: return
        // The activity supplies the clipboard service, the strings and the acknowledgement host,
        // so a detached fragment skips the copy.
        activity?.let {
            val clipboardManager =
                it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            // Create a new ClipData object to hold the copied text
            val clipData = ClipData.newPlainText(
                it.getString(R.string.family_sharing_screen_title),
                inviteUrl
            )
            // The clip is labelled with the family sharing screen title and holds the bare URL;
            // the success message appears only after the clip has been set.
            if (clipboardManager != null) {
                // Set the ClipData object to the clipboard
                clipboardManager.setPrimaryClip(clipData)
                AcknowledgementHelper.showAcknowledgement(
                    it,
                    it.getString(R.string.invite_family_link_copied_success_message),
                    3000,
                    AcknowledgementHelper.EnumAlertContext.SUCCESS
                )
            }
        }
    }

    private fun shareInvitationLink() {
        val team = Api.getInstance().selectedTeam
        val inviteUrl = mFamily?.inviteUrl
        // Both the selected team and the URL are required, because the share text is formatted
        // from the team's name and the link.
        if ((team != null) and (inviteUrl != null)) {
            context?.let {
                val intent = SharingHelper.getShareSheetIntent(
                    it.getString(
                        R.string.invite_family_sharing_invitation_text,
                        team!!.name,
                        inviteUrl
                    )
                )
                // Nothing is started when the helper returns no intent.
                if (intent != null) {
                    it.startActivity(intent)
                }
            }
        }
    }

    companion object {
        const val ARGUMENT_FAMILY = "ARGUMENT_FAMILY"

        fun newInstance(family: Family?): InviteFamilyMemberFragment {
            val fragment = InviteFamilyMemberFragment()
            val args = Bundle()
            args.putParcelable(ARGUMENT_FAMILY, family)
            fragment.arguments = args
            return fragment
        }
    }
}
