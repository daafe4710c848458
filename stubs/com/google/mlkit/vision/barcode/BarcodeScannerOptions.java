// Stand-in for ML Kit barcode scanning 16.x (Play services model): which barcode formats to look for.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {

    final int mFormats;

    private BarcodeScannerOptions(int formats) {
        mFormats = formats;
    }

    public static class Builder {
        private int mFormats;

        /** Without formats, every format is looked for. */
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            mFormats = format;
            for (int more : moreFormats) {
                mFormats |= more;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(mFormats);
        }
    }
}
