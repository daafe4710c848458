// Stand-in for ML Kit barcode scanning 16.x (Play services model): finds barcodes in images.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    /** Succeeds with the barcodes found, an empty list when there are none. */
    Task<List<Barcode>> process(InputImage image);
}
