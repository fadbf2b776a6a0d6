/*
 * Robolectric tests that feed synthetic NV21 camera frames through a BarcodeDetector whose results
 * go to the app's BarcodeTrackerFactory. One test checks that a detected QR code finishes
 * BarcodeCaptureActivity with the barcode in its result intent, and that a blank frame leaves it
 * open. The other checks that a detected code is drawn as text on the activity's GraphicOverlay.
 */
package com.dranodex.secapps.mobileterminalsolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ImageFormat;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dranodex.secapps.mobileterminalsolution.ui.GraphicOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /** An NV21 preview frame: white, with the QR code's modules black. */
    private static Frame frameWithQr(String text) throws Exception {
        // NV21 holds a full-size luma plane followed by half as many chroma bytes: 320 * 240 * 3 /
        // 2 = 115200 bytes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // All 0xFF makes the luma plane white; only luma bytes are changed below.
        Arrays.fill(nv21, (byte) 0xFF);
        // With null text the frame stays blank and holds no code.
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < 200; y++)
                for (int x = 0; x < 200; x++)
                    if (qr.get(x, y)) nv21[(y + 20) * WIDTH + x + 60] = 0;
        }
        return new Frame.Builder().setImageData(ByteBuffer.wrap(nv21), WIDTH, HEIGHT, ImageFormat.NV21).build();
    }

    @Test
    public void aQrCodeInTheCameraFrameIsReturnedToTheCallerAsTheBarcodeExtra() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).create().get();
        BarcodeDetector detector = new BarcodeDetector.Builder(activity).build();
        // MultiProcessor gives each detected barcode its own tracker from the factory, which holds
        // the overlay and the activity.
        detector.setProcessor(new MultiProcessor.Builder<Barcode>(
                new BarcodeTrackerFactory(activity.findViewById(R.id.graphicOverlay), activity)).build());

        detector.receiveFrame(frameWithQr(null));
        // A frame with no code must not finish the activity.
        assertFalse(activity.isFinishing());

        detector.receiveFrame(frameWithQr("{\"qr\":\"hQVDUFYwMQ\"}"));
        ShadowActivity shadow = shadowOf(activity);
        // finish was called as soon as the code was detected, before any further frame.
        assertTrue(activity.isFinishing());
        // PaymentActivity takes only result code 0 with a "Barcode" extra, and 256 marks a QR code.
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        // The extra key is exactly "Barcode" and holds the Barcode object itself.
        Barcode barcode = shadow.getResultIntent().getParcelableExtra("Barcode");
        assertEquals(Barcode.QR_CODE, barcode.format);
        assertEquals("{\"qr\":\"hQVDUFYwMQ\"}", barcode.rawValue);
    }

    @Test
    public void aDetectedQrCodeIsDrawnOnTheOverlay() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).create().get();
        // The same overlay the factory draws on is read back here.
        GraphicOverlay<BarcodeGraphic> overlay = activity.findViewById(R.id.graphicOverlay);
        BarcodeDetector detector = new BarcodeDetector.Builder(activity).build();
        detector.setProcessor(new MultiProcessor.Builder<Barcode>(new BarcodeTrackerFactory(overlay, activity)).build());

        detector.receiveFrame(frameWithQr("1234"));
        Canvas canvas = new Canvas();
        overlay.draw(canvas);
        // Robolectric's shadow Canvas records draw calls; one text draw carrying the raw value
        // shows the code was drawn once.
        assertEquals(1, shadowOf(canvas).getTextHistoryCount());
        assertEquals("1234", shadowOf(canvas).getDrawnTextEvent(0).text);
    }
}
