package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dranodex.secapps.mobileterminalsolution.R;

import java.io.IOException;

/**
 * CameraSource의 미리보기 화면을 표시하는 뷰.
 */

public class CameraSourcePreview extends ViewGroup {
    private Context context;
    private final String TAG = "CameraSourcePreview";
    private SurfaceView surfaceView;
    private CameraSource cameraSource;
    private GraphicOverlay graphicOverlay;

    /**
     * The camera starts only once both flags are true. start() sets startPending and
     * surfaceCreated sets surfaceAvailable, so whichever comes second triggers the start.
     */
    private boolean startPending;
    private boolean surfaceAvailable;
    private int previewWidth = 0;
    private int previewHeight = 0;

    // 카메라 테두리 그리기용
    private RelativeLayout placeholderLayout = null;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.startPending = false;
        this.surfaceAvailable = false;

        // The surface is added first, so the faint frame layout draws above the preview. onLayout
        // gives both children the same rectangle.
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new PreviewSurfaceCallback());
        this.addView(surfaceView);

        // 테두리 그리기
        placeholderLayout = new RelativeLayout(context);
        placeholderLayout.setBackgroundResource(R.drawable.bg_qrimage);
        placeholderLayout.setAlpha(0.2f);
        this.addView(placeholderLayout);

    }

    /**
     * startPending is cleared after starting so that onLayout, which calls this on every pass,
     * does not start the camera again.
     */
    private void startIfReady() throws IOException {
        if (startPending && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());

            if (graphicOverlay != null) {

                com.google.android.gms.common.images.Size size = cameraSource.getPreviewSize();

                // The smaller side goes first in portrait. With sides 1280 and 720, portrait gives
                // (720, 1280) and landscape gives (1280, 720).
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (isPortraitMode()) {
                    // Swap width and height sizes when in portrait, since it will be rotated by
                    // 90 degrees
                    graphicOverlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    graphicOverlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                graphicOverlay.clear();
            }
            startPending = false;
        }
    }
    private boolean isPortraitMode() {
        int orientation = context.getResources().getConfiguration().orientation;

        // Any orientation other than landscape or portrait is treated as landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }

        Log.d(TAG, "isPortraitMode returning false by default");
        return false;
    }

    private class PreviewSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (SecurityException e) {
                Log.e(TAG, "Do not have permission to start the camera", e);
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // This does not stop the camera. It only holds back a pending start until the surface
            // is created again.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Stops the camera source if it is being used.
     */
    public void stop() {
        // Unlike release(), this keeps the cameraSource reference.
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Starts the specified CameraSource in this view.  When the view is resized, the camera preview
     * will be scaled to best fit in the view's bounds.
     * <p/>
     * This call always starts the CameraSource without any graphical elements overlaid.  If you want
     * to overlay graphics on the preview, use the other variant of this method.
     */
    public void start(CameraSource cameraSource) throws IOException {
        // Passing null stops the current source, then clears the reference, so nothing will start.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            startPending = true;
            startIfReady();
        }
    }

    /**
     * Starts the specified CameraSource in this view, and adds the givent CameraOverlay to be drawn
     * above the preview image.  When the view is resized, the camera preview and the overlays will
     * be scaled to best fit the view's bounds.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.graphicOverlay = overlay;
        start(cameraSource);
    }

    /**
     * Closes the camera and releases the Camera resources.
     */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 300x200 sets the aspect ratio until the camera reports a preview size.
        int width = 300;
        int height = 200;
        int tmp = 0;
        if (cameraSource != null) {
            com.google.android.gms.common.images.Size size = cameraSource.getPreviewSize();
            if (size != null) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }


        // Swap width and height sizes when not in portrait mode
        if (!isPortraitMode()) {
            int tmp1 = width;
            width = height;
            height = tmp1;
        }

        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;

        // Computes height and width for potentially doing fit width.
        int childWidth = layoutWidth;
        // This fits to width. In portrait with 300x200 and a 1080x1920 layout, the child is 1080
        // wide and 1080/200*300 = 1620 high.
        int childHeight = (int) (((float) layoutWidth / (float) height) * width);

        // If height is too tall using fit width, does fit height instead.
        if (childHeight > layoutHeight) {
            childHeight = layoutHeight;
            childWidth = (int) (((float) layoutHeight / (float) width) * height);
        }

        // 가로 방향 가운데 정렬
        tmp = (layoutWidth - childWidth) / 2;
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(tmp, 0, childWidth + tmp, childHeight);
        }

        try {
            // The surface may only become available after layout, so a pending start is retried
            // here.
            startIfReady();
        } catch (SecurityException e) {
            Log.e(TAG, "Do not have permission to start the camera", e);
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }
}
