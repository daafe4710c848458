/*
 * Previews a captured image file so the user can either discard it and navigate up, or hand it to
 * the hosting ImageCaptureActivity. The file path arrives as a navigation argument, and Glide
 * loads the file into the preview.
 */
package de.torralix.fleetbutler.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.ImageCaptureActivity
import java.io.File

class ImagePreviewFragment : Fragment() {

    private val args: ImagePreviewFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_image_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup image preview
        val imagePath = File(args.imagePath)
        val imageView = view.findViewById<ImageView>(R.id.image_preview)
        Glide.with(view).load(imagePath).into(imageView)
        // Setup back button
        val backButton = view.findViewById<ImageButton>(R.id.back_button)
        backButton.setOnClickListener {
            // Discarding deletes the file before leaving the screen.
            imagePath.delete()
            // navigateUp is posted to the main looper, so it runs after this click callback has
            // returned.
            Handler(Looper.getMainLooper()).post {
                Navigation.findNavController(
                    this.requireActivity(),
                    R.id.nav_host_fragment
                ).navigateUp()
            }
        }
        // Setup accept button
        val acceptButton = view.findViewById<ImageButton>(R.id.accept_button)
        // Accepting keeps the file and hands it to the host; under any other host the tap does
        // nothing.
        acceptButton.setOnClickListener {
            (activity as? ImageCaptureActivity)?.onImageTaken(imagePath)
        }
    }

}
