package de.torralix.fleetbutler.activities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import de.hdodenhof.circleimageview.CircleImageView
import de.torralix.fleetbutler_sdk.models.PublicTeam

/**
 * Puts a public team's logo into its round image, with the team's colour as the ring and the
 * background behind transparent logos.
 */
class PublicTeamImageTarget(
    private val image: CircleImageView,
    context: Context,
    private val publicTeam: PublicTeam
) : CustomTarget<Drawable>() {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        val color = try {
            publicTeam.color?.let { Color.parseColor(it) }
        } catch (e: IllegalArgumentException) {
            null
        }
        if (color != null) {
            image.borderColor = color
            image.circleBackgroundColor = color
        }
        image.setImageDrawable(resource)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        image.setImageDrawable(placeholder)
    }
}
