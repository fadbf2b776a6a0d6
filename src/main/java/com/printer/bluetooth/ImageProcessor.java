/*
 * Turns an image file into a compressed one-bit-per-dot raster for the printer. printImage decodes
 * the file as RGB_565 and scales it so its width fits the printer (512 dots, or 576 for model
 * 3120). It then packs each row into bytes, one bit per dot with the leftmost dot in the high bit,
 * and clears dots by a 3x3 level pattern. The packed rows go to runLengthEncoding, which splits
 * them into bands of up to 246 rows, wraps each band in a header and trailer, and shortens runs of
 * 0x00 and 0xFF bytes using getCodeCount. The encoded bytes, trimmed to their real length, are the
 * result.
 */
package com.printer.bluetooth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.nio.ByteBuffer;

public class ImageProcessor {

    /**
     * Counts equal bytes in a row starting at nSrcIndex, stopping before nMaxIndex or at 255 so
     * the count fits in the one count byte the encoder writes. Returns 0 when the first byte
     * already differs or the start is at the limit; the encoder only calls it after seeing a
     * matching byte, so it gets at least 1.
     */
    static int getCodeCount(byte srcBuffer[], byte compareByte, int nSrcIndex, int nMaxIndex) {
        int nResult = 0;
        for (int nIndex = nSrcIndex; nIndex < nMaxIndex && srcBuffer[nIndex] == compareByte; nIndex++) {
            nResult++;
            // Longer runs are split: the encoder writes a 255 run and starts a new run at the next
            // byte, so 300 zeros become 00 FF 00 2D.
            if (nResult == 0xFF)
                break;
        }
        return nResult;
    }

    // encodes the image in bands of at most 246 rows, compressing runs of 0x00 and 0xFF
    static int runLengthEncoding(byte srcBuffer[], int nByteWidth, int nHeight, byte destBuffer[]) {
        int nSrcIndex = 0;
        int nDestIndex = 0;
        int nImageCount;
        int nImageIndex;
        int nSrcMax = 0;
        // Each pass encodes one band and subtracts its rows, so a height of 500 gives bands of
        // 246, 246 and 8 rows.
        while (nHeight > 0) {
            if (nHeight > 246) {
                nImageCount = 246;
                // Band header of 12 bytes: 8, 0x43, 0x52, five zeros, then the width in dots and
                // the band's row count as little-endian 16-bit values; 72 bytes wide is 576 dots,
                // written 0x40 0x02.
                destBuffer[nDestIndex++] = 8;
                destBuffer[nDestIndex++] = 0x43;
                destBuffer[nDestIndex++] = 0x52;
                destBuffer[nDestIndex++] = 0;
                destBuffer[nDestIndex++] = 0;
                destBuffer[nDestIndex++] = 0;
                destBuffer[nDestIndex++] = 0;
                destBuffer[nDestIndex++] = 0;
                destBuffer[nDestIndex++] = (byte) ((nByteWidth * 8) % 256);
                destBuffer[nDestIndex++] = (byte) ((nByteWidth * 8) / 256);
                destBuffer[nDestIndex++] = (byte) (nImageCount % 256);
                destBuffer[nDestIndex++] = (byte) (nImageCount / 256);

                // nSrcMax is the end of this band in srcBuffer, so a run never crosses into the
                // next band.
                nSrcMax += nByteWidth * nImageCount;
                for (nImageIndex = 0; nImageIndex < nByteWidth * nImageCount; nImageIndex++) {
                    // 0x00 and 0xFF are written as that byte followed by a run length, and any
                    // other byte is copied as is; 00 00 00 7A FF becomes 00 03 7A FF 01.
                    if (srcBuffer[nImageIndex + nSrcIndex] == 0x00) {
                        int nCount = getCodeCount(srcBuffer, (byte) 0x00, nImageIndex + nSrcIndex, nSrcMax);

                        destBuffer[nDestIndex++] = 0x00;
                        destBuffer[nDestIndex++] = (byte) (nCount);
                        // Minus one because the loop's own increment steps past the last byte of
                        // the run.
                        nImageIndex += nCount - 1;
                    } else {
                        if ((short) (srcBuffer[nImageIndex + nSrcIndex] & 0xFF) == 0xFF) {
                            int nCount = getCodeCount(srcBuffer, (byte) 0xFF, nImageIndex + nSrcIndex, nSrcMax);
                            destBuffer[nDestIndex++] = (byte) (0xFF);
                            destBuffer[nDestIndex++] = (byte) (nCount);
                            nImageIndex += nCount - 1;
                        } else {
                            destBuffer[nDestIndex++] = srcBuffer[nImageIndex + nSrcIndex];
                        }
                    }
                }
                // Runs stop at nSrcMax, so the loop ends with nImageIndex equal to the band's byte
                // count, and this moves nSrcIndex to the next band's first byte.
                nSrcIndex += nImageIndex;
                // Five-byte band trailer; with the 12-byte header this gives the 17 bytes per band
                // that printImage reserves.
                destBuffer[nDestIndex++] = 8;
                destBuffer[nDestIndex++] = 0x43;
                destBuffer[nDestIndex++] = 0x52;
                destBuffer[nDestIndex++] = (byte) 0xFF;
                destBuffer[nDestIndex++] = 0;
                nHeight -= 246;
            } else {
                // The last band takes all remaining rows and has the same header, body and trailer
                // layout as the full bands above.
                nImageCount = nHeight;
                destBuffer[nDestIndex++] = 8;
                destBuffer[nDestIndex++] = 0x43;
                destBuffer[nDestIndex++] = 0x52;
                destBuffer[nDestIndex++] = 0;
                destBuffer[nDestIndex++] = 0;
                destBuffer[nDestIndex++] = 0;
                destBuffer[nDestIndex++] = 0;
                destBuffer[nDestIndex++] = 0;
                destBuffer[nDestIndex++] = (byte) ((nByteWidth * 8) % 256);
                destBuffer[nDestIndex++] = (byte) ((nByteWidth * 8) / 256);
                destBuffer[nDestIndex++] = (byte) (nImageCount % 256);
                destBuffer[nDestIndex++] = (byte) (nImageCount / 256);

                nSrcMax += nByteWidth * nImageCount;
                for (nImageIndex = 0; nImageIndex < nByteWidth * nImageCount; nImageIndex++) {
                    if (srcBuffer[nImageIndex + nSrcIndex] == 0x00) {
                        int nCount = getCodeCount(srcBuffer, (byte) 0x00, nImageIndex + nSrcIndex, nSrcMax);

                        destBuffer[nDestIndex++] = 0x00;
                        destBuffer[nDestIndex++] = (byte) (nCount);
                        nImageIndex += nCount - 1;
                    } else {
                        if ((short) (srcBuffer[nImageIndex + nSrcIndex] & 0xFF) == 0xFF) {
                            int nCount = getCodeCount(srcBuffer, (byte) 0xFF, nImageIndex + nSrcIndex, nSrcMax);
                            destBuffer[nDestIndex++] = (byte) (0xFF);
                            destBuffer[nDestIndex++] = (byte) (nCount);
                            nImageIndex += nCount - 1;
                        } else {
                            destBuffer[nDestIndex++] = srcBuffer[nImageIndex + nSrcIndex];
                        }
                    }
                }
                nSrcIndex += nImageIndex;
                destBuffer[nDestIndex++] = 8;
                destBuffer[nDestIndex++] = 0x43;
                destBuffer[nDestIndex++] = 0x52;
                destBuffer[nDestIndex++] = (byte) 0xFF;
                destBuffer[nDestIndex++] = 0;
                nHeight -= nImageCount;
            }
        }

        return nDestIndex;
    }

    /**
     * Returns the encoded raster, or null when BitmapFactory cannot decode the file. aImageWidth
     * may be -1 for the printer's full width or -2 for the image's own width.
     */
    public byte[] printImage(String aszImagePath, int aImageWidth, int aThreshold, int aUsageType, int nPrinterModel) {
        Logger.ItemBase.log("ProcessImage.printImage(" + aszImagePath + ", " + aImageWidth + ", " + aThreshold + ", " + aUsageType + ")");
        Bitmap bitmap = null;
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = false;
        option.inSampleSize = 1;
        // RGB_565 stores two bytes per pixel, which is what the ByteBuffer size and the 5-6-5
        // unpacking below assume.
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeFile(aszImagePath, option);
        if (bitmap == null) {
            Logger.ItemBase.log("PRINTERSERVICE", aszImagePath + " does not exist");
            return null;
        }

        int nImageHeight = bitmap.getHeight();
        int nImageWidth = bitmap.getWidth();
        int nPrinterWidth = 512;

        if (nPrinterModel == 3120) {
            nPrinterWidth = 576;
        }

        // check print width
        if (aImageWidth == -1) { // full width of printer
            aImageWidth = nPrinterWidth;
        } else if (aImageWidth == -2) { // real width
            aImageWidth = nImageWidth;
        }

        // Width rules: the width is capped at the printer width, and height is scaled to keep the
        // aspect. An 800x600 image with -2 becomes 512x384, and a 300x200 image with -2 stays
        // 300x200.
        if (nImageWidth == aImageWidth) {
            if (aImageWidth > nPrinterWidth) {
                aImageWidth = nPrinterWidth;
                nImageHeight = nPrinterWidth * nImageHeight / nImageWidth;
            } else {
                aImageWidth = nImageWidth;
            }
        } else if (aImageWidth > nPrinterWidth) {
            aImageWidth = nPrinterWidth;
            nImageHeight = nPrinterWidth * nImageHeight / nImageWidth;
        } else {
            // A width below the printer's also rescales the height: asking for 400 on an 800x600
            // image gives 400*600/800 = 300 rows.
            nImageHeight = aImageWidth * nImageHeight / nImageWidth;
        }

        // resize bitmap
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, aImageWidth, nImageHeight, true);
        // the source may be returned as is when no scaling is needed
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        // get bytemap data from bitmap
        ByteBuffer byteBuffer = ByteBuffer.allocate(nImageHeight * aImageWidth * 2);
        scaledBitmap.copyPixelsToBuffer(byteBuffer);
        scaledBitmap.recycle();

        // Rounds up so partial bytes hold the last dots of a row: 10 dots need 2 bytes.
        int nByteWidth = aImageWidth / 8;
        if (aImageWidth % 8 != 0)
            nByteWidth++;

        int nByteSize = nByteWidth * nImageHeight;
        byte destBuf[] = new byte[nByteSize];

        threshold:
        {
            int nMaxUsageType = 9;
            // The blanking level comes from aUsageType in tens, clamped to 0..9, so 45 gives 4 and
            // 120 gives 9.
            int nThreshold = aUsageType / 10;
            if (nThreshold > nMaxUsageType)
                nThreshold = nMaxUsageType;
            else if (nThreshold < 0)
                nThreshold = 0;

            // define level
            byte[] byteArray = new byte[3];
            int nDestIndex = 0;
            // Each pixel uses the cell at (x % 3, y % 3). Cells whose level is at or below
            // nThreshold never print, so level 4 blanks 4 of every 9 positions, level 0 blanks
            // none, and level 9 blanks all.
            byte[] byteLevel = {1, 5, 8, 7, 9, 3, 4, 2, 6}; // 3x3
            byte byteRGB;
            long cpuTime = SystemClock.currentThreadTimeMillis();

            for (int nYPos = 0; nYPos < nImageHeight; nYPos++) {
                int nWidthPower = 0;
                for (int nXPos = 0; nXPos < aImageWidth; nXPos++) {
                    // get bit values for dithering
                    byteRGB = 0;
                    // Offset of the pixel in the row-major two-byte-per-pixel buffer.
                    int nPixelIndex = nXPos * 2 + nYPos * aImageWidth * 2;
                    int nIntColor;

                    // The two bytes are joined high byte first into a 16-bit value, then split
                    // into 5-bit red, 6-bit green and 5-bit blue.
                    nIntColor = ((byteBuffer.get(nPixelIndex) & 0xFF) << 8) + (byteBuffer.get(nPixelIndex + 1) & 0xFF);

                    byteArray[0] = (byte) ((nIntColor & 0xF800) >> 11);
                    byteArray[1] = (byte) ((nIntColor & 0x7E0) >> 5);
                    byteArray[2] = (byte) ((nIntColor & 0x1F));

                    if (byteLevel[(nXPos % 3) + (nYPos % 3) * 3] <= nThreshold) {
                        byteRGB = 0;
                    } else {
                        // Only pure white (31, 63, 31) is left blank; every other colour prints a
                        // dot.
                        if ((byteArray[0] == 31) && (byteArray[1] == 63) && (byteArray[2] == 31)) {
                            byteRGB = 0;
                        } else {
                            byteRGB = 1;
                        }
                    }

                    // Leftmost dot goes in the high bit. destBuf starts zeroed and each bit
                    // position is written once, so adding sets that bit.
                    byteRGB = (byte) (byteRGB << (7 - nXPos % 8));
                    destBuf[nDestIndex] = (byte) (destBuf[nDestIndex] + byteRGB);

                    if (nWidthPower == 7) {
                        nWidthPower = 0;
                        nDestIndex++;
                    } else {
                        nWidthPower++;
                    }
                }

                // When the width is not a multiple of 8, the partly filled byte is closed so every
                // row starts on a byte boundary.
                if (nWidthPower != 0) {
                    nDestIndex++;
                }
            }

            Logger.ItemBase.log("spent on monochrome data: " + (SystemClock.currentThreadTimeMillis() - cpuTime));

            // Encoded output goes into a buffer sized for the worst case: every byte doubled, plus
            // 17 header and trailer bytes per band of up to 246 rows.
            int nSize = nByteSize * 2 + ((nImageHeight + 245) / 246) * 17;
            // For 72 bytes by 500 rows this is 36000 * 2 + 3 * 17 = 72051 bytes.
            byte encodeDestBuf[] = new byte[nSize];
            int nByteCount = 0;

            // apply run length encoding
            cpuTime = SystemClock.currentThreadTimeMillis();
            nByteCount = runLengthEncoding(destBuf, nByteWidth, nImageHeight, encodeDestBuf);
            Logger.ItemBase.log("spent on run length encoding: " + (SystemClock.currentThreadTimeMillis() - cpuTime));
            // copy
            byte returnBuf[] = new byte[nByteCount];
            // Only the nByteCount bytes the encoder wrote are returned.
            for (int nIndex = 0; nIndex < returnBuf.length; nIndex++) {
                returnBuf[nIndex] = encodeDestBuf[nIndex];
            }

            return returnBuf;
        } // end threshold:
    }
}
