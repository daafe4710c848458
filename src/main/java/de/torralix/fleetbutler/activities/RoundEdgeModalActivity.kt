/*
 * Base for modal screens shown in a frame with rounded, clipped corners and a close button that
 * reports a cancelled result. Subclasses fill in the title, subtitle, secondary button and accent
 * colours. They must do so after this onCreate has set the content view, because each setter looks
 * up its view in activity_round_edge_modal. Closing and up navigation both end in finishActivity,
 * which subclasses may override. The global progress HUD is created here, and its show and dismiss
 * methods do nothing while the activity is finishing.
 */
package de.torralix.fleetbutler.activities

import android.app.Activity
import android.graphics.Outline
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.helper.PrintHelper

abstract class RoundEdgeModalActivity : ModalActivity() {
    private var mProgressHUD: KProgressHUD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_round_edge_modal)

        PrintHelper.setTransparentStatusBar(window)

        //Setup global progress view
        mProgressHUD = setupGlobalProgressView()

        // Set modal that it has round edges
        val frameLayout = findViewById<View>(R.id.frame_layout)
        // Outline.setRoundRect takes this radius in pixels, so the visible rounding shrinks on
        // denser screens.
        val cornerRadius = 20f
        frameLayout.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline is built from the view's current width and height, so it follows
                // size changes.
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        // Without clipping, child views would draw over the rounded corners.
        frameLayout.clipToOutline = true

        // Close button is available in every modal
        val closeButton = findViewById<View>(R.id.close)
        closeButton.setOnClickListener {
            closeActivity()
        }
    }

    fun closeActivity() {
        // The result is set before finishing so the caller receives RESULT_CANCELED for a
        // close-button exit.
        setResult(Activity.RESULT_CANCELED)
        finishActivity()
    }

    /**
     * Recolours the frame with the accent colour and the close icon and title with the primary
     * colour, keeping them readable on the new background.
     */
    fun setAccentColorMode() {
        // Set modal color to the accent color
        findViewById<View>(R.id.frame_layout)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
        //Change close icon to the primary color too
        findViewById<ImageButton>(R.id.close).imageTintList =
            ContextCompat.getColorStateList(this, R.color.colorPrimary)
        findViewById<TextView>(R.id.title).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )
        )
    }

    fun setModalTitle(title: String) {
        val tvTitle = findViewById<TextView>(R.id.title)
        tvTitle.text = title
        tvTitle.visibility = View.VISIBLE
    }

    /**
     * isEnabled only chooses the text colour: colorTextDark when true, colorTextDisabled when
     * false.
     */
    fun setModalSubtitle(subtitle: String, isEnabled: Boolean) {
        val tvSubtitle = findViewById<TextView>(R.id.subtitle)
        tvSubtitle.text = subtitle
        tvSubtitle.visibility = View.VISIBLE
        tvSubtitle.setTextColor(
            ContextCompat.getColor(
                this,
                if (isEnabled) R.color.colorTextDark else R.color.colorTextDisabled
            )
        )
    }

    /**
     * The button stays hidden until this is called; calling it again replaces both the text and
     * the listener.
     */
    fun setSecondaryButton(buttonTitle: String, onClickListener: View.OnClickListener) {
        val button = findViewById<TextView>(R.id.secondary_button)
        button.text = buttonTitle
        button.visibility = View.VISIBLE
        button.setOnClickListener(onClickListener)
    }

    /**
     * Global progress
     */
    fun showGlobalProgress() {
        // Skipped while finishing; a null HUD or one already showing makes the call a no-op.
        if (!isFinishing) {
            if (mProgressHUD?.isShowing != true) {
                mProgressHUD?.show()
            }
        }
    }

    /**
     * Mirrors showGlobalProgress: dismisses only a visible HUD and only while the activity is not
     * finishing.
     */
    fun dismissGlobalProgress() {
        if (!isFinishing) {
            if (mProgressHUD?.isShowing == true) {
                mProgressHUD?.dismiss()
            }
        }
    }


    /**
     * Unlike the close button, up navigation finishes without setting a result.
     */
    override fun onSupportNavigateUp(): Boolean {
        finishActivity()
        return false
    }

    /**
     * Open so subclasses can change how the modal ends; the default finishes and then applies the
     * exit transition.
     */
    open fun finishActivity() {
        finish()
        overridePendingTransitionExit()
    }
}
