/*
 * Gives the detector's MultiProcessor a new BarcodeTracker for each barcode it starts following,
 * and pairs each tracker with its own BarcodeGraphic on the shared overlay.
 */
package com.dranodex.secapps.mobileterminalsolution;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.dranodex.secapps.mobileterminalsolution.ui.GraphicOverlay;

/**
 * 감지된 각 바코드마다 BarcodeTracker를 생성하는 팩토리.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private Context context;
    private GraphicOverlay<BarcodeGraphic> overlay;

    /**
     * context must implement BarcodeTracker.BarcodeUpdateListener; otherwise the BarcodeTracker
     * constructor throws when create runs.
     */
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, Context context) {
        this.overlay = barcodeGraphicOverlay;
        this.context = context;
    }
    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each new graphic takes the next of BarcodeGraphic's three colors in turn.
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeTracker(overlay, graphic, context);
    }
}
