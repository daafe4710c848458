/*
 * The screen is built once in onCreate from the launching intent's extras. Radio buttons are added
 * for every reason string and every return area, the sections that are not asked for are hidden,
 * and a penalties link is shown when the attachment has a URL. The confirm handler turns the
 * checked button ids back into zero-based indices and stays open while a required choice is
 * missing. Otherwise it returns RESULT_OK with the reason index, the description text and, when a
 * manual location was asked for, the center of the chosen area.
 */
package de.torralix.fleetbutler.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler_sdk.models.Attachment
import de.torralix.fleetbutler_sdk.models.ReturnRequirements

/**
 * Collects what a forced end needs: the reason (its index in force_end_reasons), where the
 * vehicle was parked when the position could not be read (one of the return areas), and an
 * optional description. The reasons are asked for unless only the manual location is needed; then
 * the index is 0. The end booking screen reads the result; index -1 would mean "no forced end".
 */
class ForceEndDetailsActivity : RoundEdgeModalActivity() {

    private var mReasons: RadioGroup? = null
    private var mReturnLocations: RadioGroup? = null
    private var mReturnRequirements: ReturnRequirements? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setModalTitle(getString(R.string.force_end_info_title))
        val content = layoutInflater.inflate(R.layout.layout_force_end_details, findViewById<FrameLayout>(R.id.container_frame), true)

        val needsManualLocation = intent.getBooleanExtra("ARGUMENT_NEEDS_MANUAL_LOCATION_SELECTION", false)
        // Reasons can only be left out when a manual location is needed. For example, manual
        // location true with the reason extra false hides the reasons, and the result then carries
        // index 0.
        val needsReason = !needsManualLocation || intent.getBooleanExtra("ARGUMENT_NEEDS_FORCE_END_REASON_SELECTION", false)
        // Kept in a field because the confirm handler maps the chosen location index back to an
        // area through it.
        mReturnRequirements = intent.getParcelableExtra("ARGUMENT_RETURN_REQUIREMENTS")

        mReasons = content.findViewById<RadioGroup>(R.id.reasons).also { group ->
            resources.getStringArray(R.array.force_end_reasons).forEachIndexed { index, reason ->
                group.addView(RadioButton(this).apply { id = index + 1; text = reason })
            }
        }
        mReturnLocations = content.findViewById<RadioGroup>(R.id.return_locations).also { group ->
            mReturnRequirements?.areas?.forEachIndexed { index, area ->
                group.addView(RadioButton(this).apply {
                    id = index + 1
                    // An area center without a name is labelled with its printed address instead.
                    text = area.center?.name ?: PrintHelper.getAddressString(area.center)
                })
            }
        }
        if (!needsReason) {
            content.findViewById<View>(R.id.reasons_title).visibility = View.GONE
            mReasons?.visibility = View.GONE
        }
        if (!needsManualLocation) {
            content.findViewById<View>(R.id.return_locations_title).visibility = View.GONE
            mReturnLocations?.visibility = View.GONE
        }

        val penalties = intent.getParcelableExtra<Attachment>("ARGUMENT_PENALTIES_ATTACHMENT")
        content.findViewById<View>(R.id.penalties).apply {
            // The link is shown only when the attachment has a URL, so the click handler never
            // runs with a null URL.
            visibility = if (penalties?.url != null) View.VISIBLE else View.GONE
            setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(penalties?.url))) }
        }

        val description = content.findViewById<EditText>(R.id.description)
        content.findViewById<View>(R.id.confirm_button).setOnClickListener {
            // The buttons carry index + 1 as id, since a view id must not be 0.
            val reasonIndex = if (needsReason) (mReasons?.checkedRadioButtonId ?: -1) - 1 else 0
            // With nothing checked, checkedRadioButtonId is -1, so the index becomes -2 and is
            // rejected below. Checking the second area (id 2) gives index 1.
            val locationIndex = (mReturnLocations?.checkedRadioButtonId ?: -1) - 1
            if (reasonIndex < 0) {
                Toast.makeText(this, R.string.force_end_reason_required_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (needsManualLocation && locationIndex < 0) {
                Toast.makeText(this, R.string.force_end_return_location_required_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val result = Intent().putExtra("ARGUMENT_FORCE_RETURN_REASON_INDEX", reasonIndex)
                .putExtra("ARGUMENT_FORCE_RETURN_DESCRIPTION", description.text.toString())
            if (needsManualLocation) {
                // The check above guarantees locationIndex is at least 0 here. It indexes the same
                // areas list the buttons were built from.
                result.putExtra("ARGUMENT_FORCE_RETURN_SELECTED_MANUAL_LOCATION", mReturnRequirements?.areas?.get(locationIndex)?.center)
            }
            setResult(Activity.RESULT_OK, result)
            finishActivity()
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "force_end_details")
    }
}
