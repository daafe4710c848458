/*
 * Shows a user's carpool settings and lets them change them: a carpooling switch, a bonus-program
 * switch, a points display and optional privacy-policy and general-terms links. The settings come
 * in as a parcelable argument set by newInstance and are read in onCreate. updateUI draws them
 * once onCreateView has bound the views. Each switch click sends both switch states through
 * updateCarpoolSettings. The server reply, or the stored settings on failure, is drawn again by
 * updateUI. Turning carpooling off first asks for confirmation, and cancelling that dialog flips
 * the switch back.
 */
package de.torralix.fleetbutler.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.CarpoolingSettingsActivity
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.CarpoolSettings
import org.json.JSONObject

class CarpoolingSettingsFragment : Fragment() {
    /**
     * Holds the settings last drawn by updateUI. After a failed update they are drawn again, which
     * moves the switches back to this state.
     */
    private var mCarpoolSettings: CarpoolSettings? = null

    private var mUseCarpoolingSwitch: SwitchCompat? = null
    private var mBonusProgramSwitch: SwitchCompat? = null
    private var mCurrentPoints: TextView? = null
    private var mCurrentPointsTitle: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments this stays null, so updateUI shows both switches off and an empty
        // points text.
        if (arguments == null) {
            return
        }

        mCarpoolSettings = arguments?.getParcelable(ARGUMENT_CARPOOL_SETTINGS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_carpooling_settings, container, false)

        v.findViewById<TextView>(R.id.title).text = PrintHelper.userFullName

        mUseCarpoolingSwitch = v.findViewById(R.id.use_carpooling_switch)
        mBonusProgramSwitch = v.findViewById(R.id.bonus_program_switch)
        mCurrentPointsTitle = v.findViewById(R.id.current_points_state_title)
        mCurrentPoints = v.findViewById(R.id.current_points_state)

        // This must run after the views are bound; before that, the null-safe calls in updateUI
        // would skip every view.
        updateUI(mCarpoolSettings)

        mUseCarpoolingSwitch?.setOnClickListener {
            // The listener sees the state after the toggle, so false means the user has just
            // switched carpooling off.
            if(mUseCarpoolingSwitch?.isChecked == false){
                context?.let {
                    MaterialAlertDialogBuilder(it, R.style.WhiteLabelAlertDialog)
                            .setTitle(getString(R.string.carpool_settings_disable_carpooling_agreement_title))
                            .setMessage(getString(R.string.carpool_settings_disable_carpooling_agreement_message))
                            .setPositiveButton(getString(R.string.carpool_settings_disable_carpooling_agreement_positive_button)){ _, _ ->
                                confirmDisablingCarpool()
                            }
                            .setNegativeButton(getString(R.string.carpool_settings_disable_carpooling_agreement_negative_button)){
                                // cancel() fires the cancel listener, so the negative button and a
                                // back-press or outside tap all end in cancelDisablingCarpool.
                                dialog, _ -> dialog.cancel()
                            }
                            .setOnCancelListener { cancelDisablingCarpool() }
                            .show()
                }
            }else{
                // Switching carpooling on is sent at once, with no confirmation.
                updateCarpoolSettings()
            }
        }

        mBonusProgramSwitch?.setOnClickListener {
            updateCarpoolSettings()
        }

        // Privacy policy
        val privacyLink = v.findViewById<View>(R.id.use_carpooling_privacy_policy)
        // Each link stays hidden unless the settings carry a URL for it.
        privacyLink.visibility = View.GONE

        mCarpoolSettings?.carpoolingPrivacyPolicy?.url?.let { url ->
            privacyLink.visibility = View.VISIBLE
            privacyLink.setOnClickListener {
                WebRoutesHelper.openUrlInChromeTab(activity, url, true, false)
            }
        }

        // General terms
        val generalTerms = v.findViewById<View>(R.id.use_carpooling_general_terms)
        generalTerms.visibility = View.GONE

        mCarpoolSettings?.carpoolingGeneralBusinessTerms?.url?.let { url ->
            generalTerms.visibility = View.VISIBLE
            generalTerms.setOnClickListener {
                WebRoutesHelper.openUrlInChromeTab(activity, url, true, false)
            }
        }

        return v
    }

    private fun updateUI(carpoolSettings: CarpoolSettings?){
        mCarpoolSettings = carpoolSettings

        // Switch: Use Carpooling
        mUseCarpoolingSwitch?.isChecked = carpoolSettings?.acceptedTerms ?: false

        // Switch: Bonus Program
        mBonusProgramSwitch?.isChecked = mCarpoolSettings?.activatedBonusProgramm ?: false

        // Bonus Points
        mCurrentPoints?.text = mCarpoolSettings?.bonusPoints?.toString() ?: ""

        // Disable/Enable UI Items according to use carpooling switch state
        val useCarpooling = mUseCarpoolingSwitch?.isChecked
        // This is null only when the switch view is missing, and then the bonus switch keeps its
        // enabled state.
        if (useCarpooling != null) {
            // This disables the bonus switch without clearing its checked value, so the points
            // colour below can stay dark while carpooling is off.
            mBonusProgramSwitch?.isEnabled = useCarpooling
        }
        context?.let {
            // The points title and value are dark only while the bonus switch is checked;
            // otherwise both are light grey.
            mCurrentPointsTitle?.setTextColor(ContextCompat.getColor(it, if(mBonusProgramSwitch?.isChecked == true) R.color.colorTextDark else R.color.colorLightGray))
            mCurrentPoints?.setTextColor(ContextCompat.getColor(it, if(mBonusProgramSwitch?.isChecked == true) R.color.colorTextDark else R.color.colorLightGray))
        }
    }

    /**
     * Reached only from the dialog's positive button. The switch already shows off, so the current
     * states are sent.
     */
    private fun confirmDisablingCarpool(){
        updateCarpoolSettings()
    }

    private fun cancelDisablingCarpool(){
        val switchValue = mUseCarpoolingSwitch?.isChecked ?: false
        // The switch was just turned off, so inverting it sets it back to on without sending a
        // request.
        mUseCarpoolingSwitch?.isChecked = !switchValue
    }

    private fun updateCarpoolSettings(){
        context?.let{
            // Progress is shown only inside CarpoolingSettingsActivity, but the request is sent
            // with any host.
            val parentActivity = activity as? CarpoolingSettingsActivity
            parentActivity?.showGlobalProgress()

            val builder = Api.ParamsForUpdateCarpoolSettingsBuilder()
            // Both current switch states are sent together, whichever one changed. A null state is
            // passed only if a switch view is missing.
            builder.setAcceptedTerms(mUseCarpoolingSwitch?.isChecked)
            builder.setActivatedBonusProgramm(mBonusProgramSwitch?.isChecked)

            Api.getInstance().updateCarpoolSettings(it, builder, object : BasicCallback<CarpoolSettings>(it){
                override fun success(carpoolSettings: CarpoolSettings) {
                    super.success(carpoolSettings)
                    updateUI(carpoolSettings)
                }

                override fun failure(error: Callback.Error, json: JSONObject?) {
                    super.failure(error, json)
                    // A failed request draws the stored settings again, which undoes the user's
                    // switch change on screen.
                    updateUI(mCarpoolSettings)
                }

                override fun finished() {
                    super.finished()
                    // Hides the progress that was shown before this request was sent.
                    parentActivity?.dismissGlobalProgress()
                }
            })
        }
    }

    companion object {
        const val ARGUMENT_CARPOOL_SETTINGS = "ARGUMENT_CARPOOL_SETTINGS"

        /**
         * A null settings object is still stored under the key, so onCreate gets arguments but
         * reads null settings.
         */
        fun newInstance(carpoolSettings: CarpoolSettings?): CarpoolingSettingsFragment {
            val fragment = CarpoolingSettingsFragment()
            val args = Bundle()
            args.putParcelable(ARGUMENT_CARPOOL_SETTINGS, carpoolSettings)
            fragment.arguments = args
            return fragment
        }
    }
}
