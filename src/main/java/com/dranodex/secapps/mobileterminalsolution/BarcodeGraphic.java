package com.dranodex.secapps.mobileterminalsolution;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.dranodex.secapps.mobileterminalsolution.ui.GraphicOverlay;

/**
 * Graphic 인스턴스는 CameraSource의 바코드 감지 및 추적을 돕기 위해 사용됩니다.
 * CameraSource 자체를 수정하지 않으면서 시각적으로 감지 된 바코드 및 관련보기를 렌더링합니다.
 * 간결함을 위해, 이것은 탐지 된 바코드에 전달 된 모든 속성을 표시하지 않습니다.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    /**
     * Shared across all graphics. Each new one takes the next color cyclically, starting at index
     * 1 (CYAN), then GREEN, then BLUE.
     */
    private static int colorIndex = 0;
    private static final int[] COLORS = new int[] {
        Color.BLUE,
        Color.CYAN,
        Color.GREEN
    };
    private Paint boxPaint;
    private Paint textPaint;
    /**
     * volatile so draw sees the latest value written by another thread. draw returns early while
     * it is null.
     */
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        colorIndex = (colorIndex + 1) % COLORS.length;
        int selectedColor = COLORS[colorIndex];

        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    void updateItem(Barcode barcode) {
        this.barcode = barcode;
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local so the null check and the drawing use the same object.
        Barcode barcode = this.barcode;
        if (barcode == null) {
            return;
        }

        // Draws the bounding box around the barcode.
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, boxPaint);

        // Draws a label at the bottom of the barcode indicate the barcode value that was detected.
        canvas.drawText(barcode.displayValue, rect.left, rect.bottom, textPaint);
    }
}
