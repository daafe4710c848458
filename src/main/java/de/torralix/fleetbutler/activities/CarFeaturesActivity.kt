package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.models.CarFeature

/**
 * Lists a vehicle's features with their icons. The callers hand the list over in two forms under
 * the same key: Java's putExtra(String, ArrayList) stores it as a Serializable (booking details),
 * putParcelableArrayListExtra as a Parcelable list (free-floating dashboard). Both forms are an
 * ArrayList in the extras, so the Serializable read covers both; the Parcelable read is the
 * fallback.
 */
class CarFeaturesActivity : IndividualActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        setupToolbarWithHome()
        setTitle(R.string.search_car_features_label)

        val features = ((intent.getSerializableExtra(ARGUMENT_CAR_FEATURES) as? List<*>)
            ?: intent.getParcelableArrayListExtra<CarFeature>(ARGUMENT_CAR_FEATURES))
            ?.filterIsInstance<CarFeature>().orEmpty()

        val listLayout = findViewById<LinearLayout>(R.id.list_layout)
        for (feature in features) {
            val row = LayoutInflater.from(this).inflate(R.layout.list_entry_generic_title_value, listLayout, false)
            row.findViewById<TextView>(R.id.title).text = feature.name
            val iconUrl = feature.icon?.url
            if (iconUrl != null) {
                Glide.with(this).load(iconUrl).into(row.findViewById<ImageView>(R.id.icon))
            }
            listLayout.addView(row)
        }
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "car_features")
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    companion object {
        const val ARGUMENT_CAR_FEATURES = "ARGUMENT_CAR_FEATURES"
    }
}
