package de.torralix.fleetbutler.helper

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler_sdk.models.Damage
import de.torralix.fleetbutler_sdk.models.DamageLocation
import de.torralix.fleetbutler_sdk.models.DamageProtocol

/**
 * Reads the damage protocol and puts its locations as buttons over the category image.
 */
object DamageProtocolHelper {

    /**
     * The buttons of one image are laid out in rows of this many, each in its own cell.
     */
    private const val BUTTONS_PER_ROW = 3
    private const val BUTTON_SIZE_DP = 40

    /**
     * In category order, so an index picks the category; null when there is none.
     */
    @JvmStatic
    fun getAllDamageCategoriesNames(damageProtocol: DamageProtocol?): List<String>? =
        damageProtocol?.categories?.takeIf { it.isNotEmpty() }?.map { it.name ?: "" }

    /**
     * The damages recorded at the location, searched in all categories; null when no location has
     * the id.
     */
    @JvmStatic
    fun getDamagesForLocation(damageProtocol: DamageProtocol?, locationId: Int?): List<Damage>? {
        locationId ?: return null
        return damageProtocol?.categories.orEmpty()
            .flatMap { it.locations.orEmpty() }
            .firstOrNull { it.id == locationId }
            ?.let { it.damages.orEmpty() }
    }

    /**
     * Adds a round button for the location over the image (anchorViewId, width px square). The
     * location has no position of its own, so the buttons of an image fill a grid in the order
     * they are added; the callers remove all of them before they add a new set. A selectable
     * button (choosing where a new damage is) carries the location name, the others stay empty for
     * the caller's count.
     *
     * @return the button, null without a context or layout
     */
    @JvmStatic
    fun addDamageButtonForLocation(
        context: Context?,
        layout: ConstraintLayout?,
        width: Int,
        anchorViewId: Int,
        location: DamageLocation,
        isSelectable: Boolean = false
    ): Button? {
        if (context == null || layout == null) return null
        val index = (0 until layout.childCount).count { layout.getChildAt(it).tag == buttonTag(anchorViewId) }
        val cell = width / BUTTONS_PER_ROW
        val size = (BUTTON_SIZE_DP * context.resources.displayMetrics.density).toInt()

        val button = AppCompatButton(context)
        button.id = View.generateViewId()
        button.tag = buttonTag(anchorViewId)
        button.text = if (isSelectable) location.name else ""
        button.setTextColor(Color.WHITE)
        button.minWidth = size
        button.minHeight = size
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))

        val params = ConstraintLayout.LayoutParams(
            if (isSelectable) ConstraintLayout.LayoutParams.WRAP_CONTENT else size, size)
        params.startToStart = anchorViewId
        params.topToTop = anchorViewId
        params.marginStart = (index % BUTTONS_PER_ROW) * cell + (cell - size) / 2
        params.topMargin = (index / BUTTONS_PER_ROW) * cell + (cell - size) / 2
        layout.addView(button, params)
        return button
    }

    private fun buttonTag(anchorViewId: Int) = "damage_location_button_$anchorViewId"
}
