// Stand-in for play-services-vision's Barcode (no registry serves play-services-vision): one decoded barcode,
// its format as the vision format number (QR_CODE is 256), its text, and its corners in the frame. It is
// Parcelable, so it travels in a result Intent.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    public int format;
    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;

    public Barcode(int format, String rawValue, Point[] cornerPoints) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = rawValue;
        this.cornerPoints = cornerPoints;
    }

    /** The smallest rectangle holding every corner point. */
    public Rect getBoundingBox() {
        if (cornerPoints.length == 0) return new Rect();
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point p : cornerPoints) {
            box.set(Math.min(box.left, p.x), Math.min(box.top, p.y), Math.max(box.right, p.x), Math.max(box.bottom, p.y));
        }
        return box;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(format);
        dest.writeString(rawValue);
        dest.writeString(displayValue);
        dest.writeTypedArray(cornerPoints, flags);
    }

    public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            int format = in.readInt();
            String rawValue = in.readString();
            String displayValue = in.readString();
            Barcode barcode = new Barcode(format, rawValue, in.createTypedArray(Point.CREATOR));
            barcode.displayValue = displayValue;
            return barcode;
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
