// Stand-in for ML Kit vision (Play services model): an image handed to a detector.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.nio.ByteBuffer;

/**
 * Reads the grey levels of a camera frame: the Y plane of a YUV_420_888 frame, or the decoded
 * pixels of a JPEG frame. The rotation needs no turning of the image: the barcode decoder finds
 * codes in any orientation.
 */
public class InputImage {

    private final LuminanceSource mLuminance;

    private InputImage(LuminanceSource luminance) {
        mLuminance = luminance;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer().duplicate();
        buffer.rewind();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        if (image.getFormat() == ImageFormat.JPEG) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new IllegalArgumentException("Undecodable JPEG image");
            }
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return new InputImage(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
        }
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 and JPEG images are supported");
        }
        int rowStride = plane.getRowStride();
        return new InputImage(new PlanarYUVLuminanceSource(bytes, rowStride, bytes.length / rowStride,
                0, 0, image.getWidth(), image.getHeight(), false));
    }

    /** The grey levels the barcode decoder reads. */
    public LuminanceSource getLuminanceSource() {
        return mLuminance;
    }
}
