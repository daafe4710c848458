// Stand-in for ML Kit barcode scanning 16.x (Play services model): a barcode found in an image.
package com.google.mlkit.vision.barcode;

public class Barcode {

    public static final int FORMAT_QR_CODE = 256;

    private final String mRawValue;
    private final int mFormat;

    public Barcode(String rawValue, int format) {
        mRawValue = rawValue;
        mFormat = format;
    }

    /** The encoded text. */
    public String getRawValue() {
        return mRawValue;
    }

    public int getFormat() {
        return mFormat;
    }
}
