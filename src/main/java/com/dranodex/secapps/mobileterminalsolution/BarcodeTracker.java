package com.dranodex.secapps.mobileterminalsolution;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.dranodex.secapps.mobileterminalsolution.ui.GraphicOverlay;

/**
 * BarcodeTracker는 카메라 장치를 사용하여 근처 바코드를 감지값을 나탄낸다.
 */
public class BarcodeTracker extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    /**
     *  BarcodeTracker 새로운 인스턴스를 생성한다.
     *
     * @param overlay 그래픽을 표시할 오버레이.
     */
    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {

        this.overlay = overlay;
        this.graphic = graphic;
        
        // The context must implement BarcodeUpdateListener, otherwise every tracker creation
        // throws.
        if (context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    /**
     * 새로 감지된 바코드를 리스너에 전달한다.
     */
	@Override
	public void onNewItem(int id, Barcode item) {
		// Reports only when an item is first seen. onUpdate only moves the graphic, so a barcode
		// that stays in view is not reported again.
		graphic.updateItem(item);
		overlay.add(graphic);
		this.listener.onBarcodeDetected(item);
		
	}

	@Override
	public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
		graphic.updateItem(item);
		overlay.postInvalidate();
	}

	@Override
	public void onMissing(Detector.Detections<Barcode> detections) {
		
	}
	
	
	/**
     * 손실 바코드에 대한 오버레이 그래픽을 제거합니다.
     */
    @Override
    public void onDone() {
        overlay.remove(graphic);
    }


    /**
     * 바코드가 감지되었을 때 알림 받기 위해 호출자가 구현해야하는 인터페이스입니다.
     */
    public interface BarcodeUpdateListener {
        /**
         * 감지된 바코드를 전달합니다.
         *
         * @param barcode 감지된 바코드.
         */
        void onBarcodeDetected(Barcode barcode);
    }
}
