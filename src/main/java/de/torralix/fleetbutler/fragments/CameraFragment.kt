/*
 * Shows a CameraX live preview inside a fragment hosted by ImageCaptureActivity and, depending on
 * a boolean argument, either captures a full-quality photo to a file or feeds frames to a QR code
 * analyzer. onViewCreated reads the arguments, wires the buttons and registers a display listener.
 * Once camera permission is held, it posts setupCamera onto the preview view; that obtains the
 * ProcessCameraProvider asynchronously, picks a lens and calls bindCameraUseCase, which binds the
 * preview plus capture or analysis to the view lifecycle. A capture is written on the
 * single-thread executor and then opens the image preview destination with the file path; a
 * capture error finishes the activity. onDestroyView clears view references, shuts down the
 * executor and unregisters the display listener.
 */
package de.torralix.fleetbutler.fragments

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.google.android.material.button.MaterialButton
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.ImageCaptureActivity
import de.torralix.fleetbutler.helper.CameraHelper
import de.torralix.fleetbutler.helper.QrCodeAnalyzer
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Fragment used for camera preview to scan a qr code or to take a picture.
 * Generates the live preview in its container and handles user interactions for taking photos and
 * exiting.
 */
class CameraFragment : Fragment() {
    private var mContainer: ConstraintLayout? =  null
    private var mViewFinder: PreviewView? =  null
    private var mCaptureButton: View? =  null
    private var mImageFile: File? = null
    /**
     * Stays -1 until the posted setup reads the preview view's display; until then the display
     * listener matches no display.
     */
    private var mDisplayId: Int = -1
    private var mIsQrCoderReader: Boolean = false
    private var mInfoText: String = ""
    private var mFlashState: Int = 0

    /**
     * Replaced in setupCamera: back is preferred, with front as the fallback.
     */
    private var mLensFacing: Int = CameraSelector.LENS_FACING_BACK
    private var mPreview: Preview? = null
    private var mImageCapture: ImageCapture? = null
    /**
     * Only built in QR mode, just as mImageCapture is only built in photo mode, so at most one of
     * them is bound.
     */
    private var mImageAnalyzer: ImageAnalysis? = null
    private var mCamera: Camera? = null
    private var mCameraProvider: ProcessCameraProvider? = null

    private var mCameraExecutor: ExecutorService? = null
    /**
     * Lazy, so the lookup happens on first use in onViewCreated while a context exists; it yields
     * null if the fragment is detached at that point.
     */
    private val mDisplayManager by lazy {
        context?.run {
            getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        }
    }

    private val mDisplayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        // Fires for every display, but only the display the preview was first laid out on updates
        // the rotations; with no view or display, rotation 0 is used.
        override fun onDisplayChanged(displayId: Int) = view?.let { view ->
            if (displayId == mDisplayId) {
                mImageCapture?.targetRotation = view.display?.rotation ?: Surface.ROTATION_0
                mImageAnalyzer?.targetRotation = view.display?.rotation ?: Surface.ROTATION_0
            }

        } ?: Unit
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    /**
     * The camera itself is not unbound here, because bindCameraUseCase ties it to
     * viewLifecycleOwner.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mContainer = null
        mViewFinder = null
        mCaptureButton = null
        mCameraExecutor?.shutdown()
        mDisplayManager?.unregisterDisplayListener(mDisplayListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments mean photo mode with an empty info text.
        this.mIsQrCoderReader = arguments?.getBoolean("ARGUMENT_FEATURE_QR_CODE_SCAN", false) ?: false
        this.mInfoText = arguments?.getString("ARGUMENT_INFO_TEXT") ?: ""

        // The root of fragment_camera must be a ConstraintLayout, or this cast throws
        // ClassCastException.
        mContainer = view as ConstraintLayout
        mViewFinder = mContainer?.findViewById(R.id.view_finder)
        mCaptureButton = mContainer?.findViewById(R.id.camera_capture_button)
        mCaptureButton?.setOnClickListener {
            captureImage()
        }
        mContainer?.findViewById<View>(R.id.back_button)?.setOnClickListener {
            (this.activity as? ImageCaptureActivity)?.overridePendingTransitionAndFinish()
        }
        // A null handler delivers callbacks on the calling thread's looper, which here is the main
        // thread.
        mDisplayManager?.registerDisplayListener(mDisplayListener, null)

        // 0 = torch off, 1 = torch on
        this.mFlashState = 0
        val toggleFlashlightButton = mContainer?.findViewById<MaterialButton>(R.id.toggle_flashlight)
        // The icon tint toggles even when no camera is bound or no flash exists; in those cases
        // the torch call below is skipped.
        toggleFlashlightButton?.setOnClickListener {
            // Alter flash state
            if (mFlashState == 0) {
                mFlashState = 1
                toggleFlashlightButton.setIconTintResource(R.color.colorAccentDark)
            } else {
                mFlashState = 0
                toggleFlashlightButton.setIconTintResource(R.color.colorIcons)
            }

            // Set actual flash
            val availableFlash = mCamera?.cameraInfo?.hasFlashUnit() ?: false
            if (availableFlash) {
                mCamera?.cameraControl?.enableTorch(mFlashState != 0)
            }
        }

        // INVISIBLE keeps the capture button's layout space in QR mode, while the scanner views
        // are removed with GONE in photo mode.
        mCaptureButton?.visibility = if(this.mIsQrCoderReader) View.INVISIBLE else View.VISIBLE
        mContainer?.findViewById<View>(R.id.scanner_field)?.visibility = if(this.mIsQrCoderReader) View.VISIBLE else View.GONE
        mContainer?.findViewById<TextView>(R.id.scanner_info_text)?.visibility = if(this.mIsQrCoderReader) View.VISIBLE else View.GONE
        mContainer?.findViewById<TextView>(R.id.scanner_info_text)?.text = this.mInfoText

        // Check if we have permission to use the camera API.
        val parentActivity = (this.activity as? ImageCaptureActivity)
        parentActivity?.run{
            // Without permission, neither the executor nor the camera is created here.
            if (!ImageCaptureActivity.hasPermissions(parentActivity)) {
                parentActivity.askForCameraPermission()
            } else {
                /** Initialize our background executor */
                mCameraExecutor = Executors.newSingleThreadExecutor()

                // If permission is granted, we can start with the camera setup after the fragment view creation is
                // finished.
                this@CameraFragment.mViewFinder?.let { previewView ->
                    previewView.post {
                        mDisplayId = previewView.display?.displayId ?: -1
                        setupCamera()
                    }
                }
            }
        }
    }


    private fun captureImage() {
        // If no file can be created or no executor exists, nothing is captured and no progress is
        // shown.
        this.mImageFile = CameraHelper.createImageFile(context)
        if (mCameraExecutor != null && mImageFile != null) {
            val metadata = ImageCapture.Metadata()
            val outputFileOptions =
                ImageCapture.OutputFileOptions.Builder(mImageFile!!)
                    .setMetadata(metadata)
                    .build()
            // The callback runs on mCameraExecutor, not on the main thread.
            mImageCapture?.takePicture(
                outputFileOptions, mCameraExecutor!!, getOnImageSavedCallback()
            )
            showGlobalProgress()
        }
    }

    private fun showGlobalProgress() {
        (this.activity as? ImageCaptureActivity)?.showProgress()
    }

    private fun dismissGlobalProgress() {
        (this.activity as? ImageCaptureActivity)?.hideProgress()
    }

    private fun getOnImageSavedCallback(): ImageCapture.OnImageSavedCallback {
        val callback = object : ImageCapture.OnImageSavedCallback {
            // The file saved here is the mImageFile from the most recent captureImage call.
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                dismissGlobalProgress()
                this@CameraFragment.showImage(mImageFile)
            }

            // Any capture failure closes the whole activity rather than staying on the camera.
            override fun onError(exception: ImageCaptureException) {
                dismissGlobalProgress()
                (this@CameraFragment.activity as? ImageCaptureActivity)?.overridePendingTransitionAndFinish()
            }
        }
        return callback
    }

    private fun showImage(imageFile: File?) {
        if (imageFile == null || imageFile.absolutePath.length <= 0) {
            return
        }

        // Navigation must run on the main thread, while this method is reached from the executor
        // thread.
        Handler(Looper.getMainLooper()).post {
            val navController = Navigation.findNavController(
                requireActivity(),
                R.id.nav_host_fragment
            )
            // Only the absolute path string is passed to the preview destination.
            val navDirections = CameraFragmentDirections.actionCameraToImagePreview(imageFile.absolutePath)
            navController.navigate(navDirections)
        }
    }

    private fun setupCamera() {
        context?.let { ctx ->
            val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
            // The listener runs on the main executor after the future completes, so get() returns
            // without blocking.
            cameraProviderFuture.addListener(Runnable {
                mCameraProvider = cameraProviderFuture.get()
                // If neither lens exists, the exception is thrown on the main thread from this
                // listener.
                mLensFacing = when {
                    hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                    hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
                    else -> throw IllegalStateException("Back and front camera are unavailable")
                }
                bindCameraUseCase()
            }, ContextCompat.getMainExecutor(ctx))
        }
    }

    private fun bindCameraUseCase() {
        // Read when binding, so capture and analysis start with the current orientation; later
        // changes come through mDisplayListener.
        val rotation = mViewFinder?.display?.rotation ?: Surface.ROTATION_0
        val cameraProvider = mCameraProvider ?: throw IllegalStateException("Camera initialization failed.")
        val cameraSelector = CameraSelector.Builder().requireLensFacing(mLensFacing).build()

        // Ends up as [preview, capture] in photo mode or [preview, analysis] in QR mode.
        val useCases = mutableListOf<UseCase>()
        // Preview and capture share 4:3, so the saved photo matches the on-screen framing.
        val aspectRatio = AspectRatio.RATIO_4_3
        this.mPreview = Preview.Builder().setTargetAspectRatio(aspectRatio).setTargetRotation(rotation).build()
        this.mPreview?.let{ useCases.add(it) }

        if(!this.mIsQrCoderReader) {
            this.mImageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).setTargetAspectRatio(aspectRatio).setTargetRotation(rotation).build()
        }
        this.mImageCapture?.let { useCases.add(it) }
        if(this.mIsQrCoderReader) {
            // Asks for 1280x720 frames; keep-only-latest drops frames that arrive while the
            // analyzer is still busy.
            this.mImageAnalyzer = ImageAnalysis.Builder()
                .setTargetResolution(Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetRotation(rotation).build()
            // The QR callback is invoked from the analyzer on the executor thread and forwards
            // each decoded code to the activity.
            mCameraExecutor?.let { executor ->
                this.mImageAnalyzer?.setAnalyzer(executor, QrCodeAnalyzer { qrCode ->
                    (this@CameraFragment.activity as? ImageCaptureActivity)?.onQrCodeDetected(qrCode)
                })
            }
        }
        this.mImageAnalyzer?.let { useCases.add(it) }
        // Clears any earlier binding so that binding again does not exceed what the camera can run
        // at once.
        cameraProvider.unbindAll()

        // A binding failure is only logged; mCamera then keeps its previous value and the preview
        // stays blank.
        try {
            // Binding is tied to the fragment's view lifecycle, so the camera closes with the view.
            mCamera = cameraProvider.bindToLifecycle(viewLifecycleOwner, cameraSelector, *useCases.toTypedArray())
            // The surface provider is attached after binding so that frames reach the PreviewView.
            mPreview?.setSurfaceProvider(mViewFinder?.surfaceProvider)
        } catch (exc: Exception) {
            Log.e(CameraFragment::class.java.name, "Use case binding failed", exc)
        }
    }

    private fun hasBackCamera(): Boolean {
        // Returns false while the provider is still unset.
        return mCameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    private fun hasFrontCamera(): Boolean {
        return mCameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }
}
