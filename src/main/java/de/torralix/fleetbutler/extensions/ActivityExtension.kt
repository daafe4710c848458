package de.torralix.fleetbutler.extensions

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.helper.PrintHelper

/**
 * Extension for AppCompatActivity
 */

/**
 * Sets up the top Toolbar in your activity with automatic back-navigation (with Toolbar style)
 */
fun AppCompatActivity.setupToolbarWithHome() {
    // The layout must contain a Toolbar with the id toolbar.
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
}

/**
 * Sets up the top Toolbar in your activity without automatic back-navigation (with Toolbar style)
 */
fun AppCompatActivity.setupToolbarWithoutHome() {
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(false)
}

/**
 * Returns an interface to simply show and close the global Progressbar
 */
fun AppCompatActivity.setupGlobalProgressView(): KProgressHUD {
    // A plain ProgressBar replaces the HUD's own indicator.
    val customView = ProgressBar(this)
    // Returns the configured HUD without showing it; callers show and dismiss it themselves.
    return KProgressHUD.create(this)
        .setCustomView(customView)
        .setDimAmount(0.5f)
}

/**
 * Automatically adds margin to views that need be visible because they are on the top of the screen but devices can have a notch (only supported >= api 28)
 */
fun adjustToolbarMarginForNotch(window: Window, toolbarLayout: View): Int? {
    // displayCutout exists only from API 28; older devices get null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // rootWindowInsets is null until the view is attached, and displayCutout is null without a
        // notch; both cases return null.
        window.decorView.rootWindowInsets?.displayCutout?.let { displayCutout ->
            val paddingTop = displayCutout.safeInsetTop + PrintHelper.dpToPx(8) // safe inset plus 8dp spacing
            (toolbarLayout.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, paddingTop, 0, 0)
            // Reassigning the layout params triggers a new layout, so the changed margin takes
            // effect.
            toolbarLayout.layoutParams = toolbarLayout.layoutParams
            // Example: safeInsetTop 80 plus dpToPx(8) of 24 gives a top margin of 104.
            return paddingTop
        }
    }
    return null
}
