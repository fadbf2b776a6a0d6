/*
 * Shows a camera preview, runs a barcode detector over its frames and hands the barcode reported
 * to it back to the calling activity. onCreate reads the AutoFocus and UseFlash extras, then
 * either builds the camera source at once or asks for camera permission.
 * onRequestPermissionsResult builds the source once permission arrives. onResume starts the
 * preview only when cameraSource exists, onPause stops it and onDestroy releases it. The detector
 * sends barcodes through BarcodeTrackerFactory to one tracker per barcode, and that tracker calls
 * onBarcodeDetected here, so this activity must stay the listener passed to the factory.
 */
package com.dranodex.secapps.mobileterminalsolution;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.dranodex.secapps.mobileterminalsolution.ui.CameraSource;
import com.dranodex.secapps.mobileterminalsolution.ui.CameraSourcePreview;
import com.dranodex.secapps.mobileterminalsolution.ui.GraphicOverlay;

import java.io.IOException;

/**
 * 카메라로 바코드를 스캔하여 결과를 호출자에게 돌려준다.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeTracker.BarcodeUpdateListener {
    
    /**
     * Built in startCameraSource. It stays null until camera permission is granted, and it is set
     * back to null when the preview fails to start; startPreview skips it while it is null.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;
    /**
     * Each tracker adds its BarcodeGraphic to this overlay. It is also the view the permission
     * Snackbar is attached to.
     */
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;

    LayoutInflater layoutInflater = null;

    /**
     * 카메라 자동설정값 생성.
     *
     * @param autoFocus true 자동 초점 설정 값입니다.
     * @param useFlash true이면 플래시(토치)를 사용
     */
    @SuppressLint("InlinedApi")
    private void startCameraSource(boolean autoFocus, boolean useFlash) {

        Context context = getApplicationContext();

        // 카메라는 바코드 스캔 및 처리 용으로 만 사용됩니다. 이를 통해 수행 할 수 있습니다.
        // 감지기를 만들고 추적 작업의 인스턴스를 만들어 처리하십시오.
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context).build();

        // 추가 처리를 위해 모든 탐지 결과를 Tracker로 보냅니다.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        // The MultiProcessor asks barcodeFactory for a new tracker for each barcode it starts
        // following, and each tracker reports to this activity through onBarcodeDetected.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<Barcode>(barcodeFactory).build());
        // Even when the detector's dependencies are not ready, the camera source is still built
        // below; only a warning is logged, plus a toast if storage is low.
        if (!barcodeDetector.isOperational()) {
            Log.w("Barcode-reader", "Detector dependencies are not yet available.");

            // 로우 스토리지.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // A null receiver registers nothing and only returns the current sticky low-storage
            // broadcast, so a non-null result means the device is flagged as low on storage.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;
            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
				Log.w("Barcode-reader", getString(R.string.low_storage_error));
            }
        }
        CameraSource.Builder builder = 
        		new CameraSource.Builder(getApplicationContext(), barcodeDetector)
	            .setFacing(0)
	            .setRequestedFps(15.0f);
        	// The focus mode is set only on API 14 and above; when autoFocus is false, null is
        	// passed.
        	builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
	            builder.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null) :
	            builder;

        // Torch mode is requested only when useFlash is true; otherwise null is passed.
        cameraSource = builder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null).build();
    }

    /**
     * 카메라 권한을 요청한다.
     * 권한 요청 설명이 필요한 경우 Snackbar로 먼저 안내한다.
     */
    private void requestCameraPermission() {
        Log.w("Barcode-reader", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{android.Manifest.permission.CAMERA};

        // When no rationale is needed, the system dialog appears at once. Request code 2 here must
        // match the check in onRequestPermissionsResult.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 2);
            return;
        }

        final BarcodeCaptureActivity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, 2);
            }
        };

        // After the rationale is shown, tapping anywhere on the top layout, or the Snackbar's OK
        // action, repeats the request.
        findViewById(R.id.topLayout).setOnClickListener(listener);
        // Duration -2 is Snackbar.LENGTH_INDEFINITE, so the hint stays on screen until it is acted
        // on or dismissed.
        Snackbar.make(graphicOverlay, R.string.permission_camera_rationale, -2).setAction(R.string.ok, listener).show();
    }
    
    /**
     * 기본 Android 라이프 사이클
     */

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.barcode_capture2);

        cameraPreview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);

        // Intent 인수로 값을 전달하지 않으면 AutoFocus 기본값은 true, UseFlash 기본값은 false입니다
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", true);
        // With no extras from the caller, autofocus is on and flash is off.
        // onRequestPermissionsResult reads the same keys and defaults, so change both places
        // together.
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
        
        /**
         *  카메라 장치로 접근 할 수있는 권한을 확인한다
        */
		int rc = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        // If permission is missing, cameraSource stays null and onResume has nothing to start
        // until the permission result arrives.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            // Stops the preview but keeps cameraSource, so onResume can start it again.
            cameraPreview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    /**
     * 권한 부여 요청의 결과 콜백.
     *
     * @param requestCode 권한 요청 코드.
     * @param permissions 요청한 권한 목록.
     * @param getResults  권한 부여 결과.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] getResults) {
        // Results for any request code other than 2 are passed on to the superclass.
        if (requestCode != 2) {
            Log.d("Barcode-reader", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, getResults);
            return;
        }

        // Permission counts as granted only when at least one result exists and the first equals
        // 0, which is PackageManager.PERMISSION_GRANTED. An empty array counts as refused.
        if (getResults.length != 0 && getResults[0] == 0) {
            Log.d("Barcode-reader", "Camera permission granted - initialize the camera source");

            // 권한이 허용되었으므로 카메라 소스를 생성합니다.
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", true);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            startCameraSource(autoFocus, useFlash);
            return;
        }

        Log.e("Barcode-reader",
                "Permission not granted: results len = " +
                        getResults.length +" Result code = " +
                        (getResults.length > 0 ? getResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // When permission is refused, the dialog's OK button closes the screen without
                // calling setResult.
                finish();
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * 감지된 바코드를 결과로 돌려주고 화면을 닫는다.
     *
     * @param barcode 감지된 바코드.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // 값을 되돌려하여 호출자를 통해 결과 값을 확인합니다.
        Intent data = new Intent();
        // Barcode is Parcelable, so it can travel inside the Intent; the caller reads it under the
        // key "Barcode".
        data.putExtra("Barcode", barcode);
        // The data is sent with result code 0, so the caller must read the barcode when that code
        // comes back.
        setResult(0, data);
        finish();

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	return super.onTouchEvent(e);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the preview starts
        // whenever cameraSource has been built.
        startPreview();
    }

    private void startPreview() {
    	// GMS가 사용 가능한지 확인하십시오.
        int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (rc != ConnectionResult.SUCCESS) {
            // 9001 is the request code for the Play Services error dialog. After showing it, the
            // method still goes on to start the preview if a camera source exists.
            GoogleApiAvailability.getInstance().getErrorDialog(this, rc, 9001).show();
        }
        if (cameraSource != null) {
            DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
            // Requests a preview the size of the full display in pixels.
            cameraPreview.setPreviewSize(dm.widthPixels, dm.heightPixels);

            try {
                cameraPreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("Barcode-reader", "Unable to start camera source.", e);

                // When starting fails, the source is released and dropped so later resumes do not
                // try to start it again.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }
}
