/*
 * Opens the camera chosen by the Builder's settings, shows its preview on a SurfaceHolder and
 * feeds NV21 preview frames to the Detector on a thread of its own. The camera's preview callback
 * and that thread pass frames through the single pendingFrame slot under cameraLock. The callback
 * fills an empty slot and wakes the thread, which detects the frame, clears the slot and gives the
 * buffer back to the camera. stop releases the camera and wakes the thread so it exits; start may
 * then run again, and release also frees the detector.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 카메라 미리보기를 화면에 띄우고, 미리보기 프레임을 Detector에 넘긴다.
 * A frame that arrives while the previous one is still being detected is skipped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private Context context;
    private Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private float requestedFps = 30.0f;
    private String focusMode = null;
    private String flashMode = null;

    /**
     * Guards camera and pendingFrame, and is the monitor the processing thread waits on and that
     * the callback and stop notify.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    private Size previewSize;
    private Thread processingThread;
    /**
     * The frame waiting for or under detection, or null when the slot is free; at most one frame
     * is held at a time.
     */
    private byte[] pendingFrame;

    private CameraSource() {
    }

    public static class Builder {
        private final CameraSource cameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            cameraSource.context = context;
            cameraSource.detector = detector;
        }

        /** 0 back camera, 1 front camera. */
        public Builder setFacing(int facing) {
            // Matched against each camera's CameraInfo.facing when start opens one; with no match,
            // start throws IOException.
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /** A Camera.Parameters focus mode; null or an unsupported mode leaves the camera's own. */
        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        /** A Camera.Parameters flash mode; null or an unsupported mode leaves the camera's own. */
        public Builder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Opens the camera, shows its preview on the holder and starts feeding frames to the detector.
     * Does nothing if already started.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            camera = openCamera();
            try {
                // If the preview display cannot be set, the camera is released and the field
                // reset, so a later start can try again.
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                camera.release();
                camera = null;
                throw e;
            }
            // The thread keeps this reference to tell its own camera from one opened by a later
            // start after stop.
            final Camera opened = camera;
            final int width = previewSize.getWidth();
            final int height = previewSize.getHeight();
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    synchronized (cameraLock) {
                        if (pendingFrame == null) {
                            pendingFrame = data;
                            cameraLock.notifyAll();
                        } else if (camera != null) {
                            camera.addCallbackBuffer(data);
                        }
                    }
                }
            });
            // NV21 takes 12 bits a pixel; two buffers let one be detected while the other fills.
            camera.addCallbackBuffer(new byte[width * height * 3 / 2]);
            // For a 1024x768 preview each buffer is 1024*768*3/2 = 1,179,648 bytes; the camera
            // fills only buffers it has been given.
            camera.addCallbackBuffer(new byte[width * height * 3 / 2]);
            camera.startPreview();

            processingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    processFrames(opened, width, height);
                }
            }, "CameraSource");
            processingThread.start();
        }
        return this;
    }

    /** Runs until the camera it was started for is stopped. */
    private void processFrames(Camera opened, int width, int height) {
        while (true) {
            byte[] data;
            synchronized (cameraLock) {
                // Waits until a frame arrives or camera changes, as stop or a new start makes it;
                // stop's notifyAll wakes it.
                while (camera == opened && pendingFrame == null) {
                    try {
                        cameraLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (camera != opened) {
                    return;
                }
                // pendingFrame stays set while detecting, so the callback hands back every frame
                // that arrives meanwhile.
                data = pendingFrame;
            }
            // Detection runs outside the lock, so a slow detector holds up neither the callback
            // nor stop.
            detector.receiveFrame(new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21).build());
            synchronized (cameraLock) {
                // After a stop during detection the buffer is not handed to the released camera;
                // stop has already cleared the slot.
                if (camera == opened) {
                    pendingFrame = null;
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }

    private Camera openCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            throw new IOException("Could not find requested camera.");
        }
        Camera cam = Camera.open(cameraId);
        Camera.Parameters parameters = cam.getParameters();

        // sizes must not be empty, since choosePreviewSize starts from its first entry.
        Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
        previewSize = new Size(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);
        // With no ranges reported, chooseFpsRange gives null and the camera's own range stays.
        int[] fpsRange = chooseFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        cam.setParameters(parameters);
        cam.setDisplayOrientation(displayOrientation(info));
        return cam;
    }

    /** The supported size nearest to 1024x768, the size barcodes decode well at. */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        // Scores each size by the sum of its width and height distances: 1280x720 scores
        // 256+48=304 and 800x600 scores 224+168=392, so 1280x720 wins; on a tie the earlier size
        // stays.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - 1024) + Math.abs(size.height - 768)
                    < Math.abs(best.width - 1024) + Math.abs(best.height - 768)) {
                best = size;
            }
        }
        return best;
    }

    /** The supported range (in fps x 1000) whose ends lie nearest the requested rate. */
    private int[] chooseFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        // 30 fps gives 30000; the range [15000, 30000] then scores 15000 and [30000, 30000] scores
        // 0.
        int fps = (int) (requestedFps * 1000.0f);
        int[] best = null;
        for (int[] range : ranges) {
            int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            // Keeps the first of equal scores; an empty list returns null.
            if (best == null || diff < Math.abs(fps - best[0]) + Math.abs(fps - best[1])) {
                best = range;
            }
        }
        return best;
    }

    /** Turns the preview upright for the screen's rotation, mirrored for the front camera. */
    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: orientation 270 at rotation 0 gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 at rotation 90 gives (90 - 90 + 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }

    /** Stops the preview and closes the camera; start may open it again. */
    public void stop() {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            // stopPreview and detaching the callback come before release; notifyAll then wakes the
            // processing thread, which exits because camera no longer matches its own.
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
            pendingFrame = null;
            cameraLock.notifyAll();
        }
    }

    /** Stops the camera and releases the detector for good. */
    public void release() {
        stop();
        detector.release();
    }

    /** The preview size in use, or null before the first start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }
}
