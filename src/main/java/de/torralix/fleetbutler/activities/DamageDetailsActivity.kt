/*
 * Reads the damage from the intent and fills the title and description. It then adds one square
 * image view per photo URL and loads each photo into its view.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.ui.SquaredImageView
import de.torralix.fleetbutler_sdk.models.Damage

/**
 * One reported damage: its kind as the title, its description and all its photos.
 */
class DamageDetailsActivity : IndividualBluetoothConnectionAwareActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_damage_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The key is a literal, so senders must use exactly this string.
        val damage = intent.getParcelableExtra<Damage>("ARGUMENT_DAMAGE")
        // Falls back to the generic title when the damage or its kind gives no printable name.
        title = PrintHelper.damageKind(this, damage?.kind) ?: getString(R.string.report_problem_damage_title)
        findViewById<TextView>(R.id.description).text = damage?.description

        // Each photo is shown square, as wide as the screen less both horizontal margins.
        val images = findViewById<LinearLayout>(R.id.images)
        // The display width comes back in dp and is turned into pixels before the margins, already
        // in pixels, are taken off.
        val width = PrintHelper.dpToPx(PrintHelper.getDisplayWidth(this, true)) - (resources.getDimension(R.dimen.activity_horizontal_margin) * 2).toInt()
        // Images without a URL are skipped, and a missing damage shows no photos.
        damage?.images.orEmpty().mapNotNull { it.url }.forEach { url ->
            val imageView = SquaredImageView(this, null)
            // The horizontal margin also serves as the gap above each photo.
            images.addView(imageView, LinearLayout.LayoutParams(width, width).apply { topMargin = resources.getDimension(R.dimen.activity_horizontal_margin).toInt() })
            // Width and height are both this width, so the picture is loaded square to the size of
            // its view.
            PrintHelper.squarePicture(this, url, imageView, width, null, true)
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "damage_details")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }
}
