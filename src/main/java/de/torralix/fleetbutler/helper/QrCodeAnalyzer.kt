/*
 * Sends CameraX frames to an ML Kit scanner limited to QR codes and passes the first code found in
 * a frame to onQrCodeDetected. Each frame is closed once the scanner's task succeeds or fails,
 * which lets CameraX deliver the next frame.
 */
package de.torralix.fleetbutler.helper

import android.annotation.SuppressLint
import android.media.Image

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

class QrCodeAnalyzer(private val onQrCodeDetected: (Barcode) -> Unit) : ImageAnalysis.Analyzer {
    private val options = BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
    private val barcodeScanner = BarcodeScanning.getClient(options)

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        @androidx.camera.core.ExperimentalGetImage
        val mediaImage : Image? = imageProxy.image
        if(mediaImage != null) {
            // The rotation goes with the image, so ML Kit reads the frame upright.
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

            barcodeScanner.process(image)
                .addOnSuccessListener {
                    // Only the first barcode is used. A frame with none is closed without calling
                    // back.
                    val barcode = it.firstOrNull()
                    barcode?.let {
                        onQrCodeDetected(barcode)
                    }
                    imageProxy.close()
                }
                .addOnFailureListener {
                    imageProxy.close()
                }
        }
    }
}
