package com.dranodex.signature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature pad: records what the finger draws as black strokes on white, so that the
 * drawing cache is the signature image.
 */
public class SignatureView extends View {

	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean signed = false;

	public SignatureView(Context context, float scale) {
		super(context);
		setBackgroundColor(Color.WHITE);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(6 * scale);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(event.getX(), event.getY());
			signed = true;
			break;
		default:
			return true;
		}
		destroyDrawingCache();
		invalidate();
		return true;
	}

	/** True once anything has been drawn since the last clear. */
	public boolean isSigned() {
		return signed;
	}

	public void clear() {
		path.reset();
		signed = false;
		destroyDrawingCache();
		invalidate();
	}
}
