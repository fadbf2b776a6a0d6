// Stand-in for the ESC/POS command library's BitmapCommand (no registry serves it): builds the ESC/POS raster
// image command GS v 0 for a bitmap.
package com.escpos.command;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapCommand {

    /**
     * GS v 0 (1D 76 30 00), the row width in bytes and the row count (each low byte first), then the dots,
     * 8 to a byte with the leftmost dot in the high bit. The bitmap is scaled to width x height and put x dots
     * from the left and y dots from the top; a dot is printed where the pixel is opaque and darker than mid grey.
     */
    public static byte[] printBitmap(int x, int y, int width, int height, Bitmap bitmap) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        int bytesPerRow = (x + width + 7) / 8;
        int rows = y + height;
        byte[] command = new byte[8 + bytesPerRow * rows];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = 0x00;
        command[4] = (byte) (bytesPerRow & 0xFF);
        command[5] = (byte) (bytesPerRow >> 8);
        command[6] = (byte) (rows & 0xFF);
        command[7] = (byte) (rows >> 8);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = scaled.getPixel(col, row);
                int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && grey < 128) {
                    int dot = x + col;
                    command[8 + (y + row) * bytesPerRow + dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
        }
        if (scaled != bitmap) scaled.recycle();
        return command;
    }
}
