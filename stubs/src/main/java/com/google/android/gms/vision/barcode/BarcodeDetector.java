// Stand-in for play-services-vision's BarcodeDetector (no registry serves play-services-vision): decodes the
// barcode in a camera frame's grey levels with zxing core. An item's id is its text's hash, so the same code
// seen in the next frame keeps its id.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;

public class BarcodeDetector extends Detector<Barcode> {

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
            ResultPoint[] points = result.getResultPoints() == null ? new ResultPoint[0] : result.getResultPoints();
            Point[] corners = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                corners[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            }
            found.put(result.getText().hashCode(), new Barcode(formatOf(result), result.getText(), corners));
        } catch (NotFoundException e) {
            // no barcode in this frame
        } finally {
            reader.reset();
        }
        return found;
    }

    private static int formatOf(Result result) {
        switch (result.getBarcodeFormat()) {
            case CODE_128: return Barcode.CODE_128;
            case CODE_39: return Barcode.CODE_39;
            case CODE_93: return Barcode.CODE_93;
            case CODABAR: return Barcode.CODABAR;
            case DATA_MATRIX: return Barcode.DATA_MATRIX;
            case EAN_13: return Barcode.EAN_13;
            case EAN_8: return Barcode.EAN_8;
            case ITF: return Barcode.ITF;
            case QR_CODE: return Barcode.QR_CODE;
            case UPC_A: return Barcode.UPC_A;
            case UPC_E: return Barcode.UPC_E;
            case PDF_417: return Barcode.PDF417;
            case AZTEC: return Barcode.AZTEC;
            default: return 0;
        }
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
