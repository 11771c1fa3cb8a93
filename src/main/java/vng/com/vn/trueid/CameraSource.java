/*
 * Owns the camera for the selfie step. createCamera picks the camera facing the requested side,
 * the supported preview size closest to 640x480 and the frame rotation, and sends preview
 * callbacks to FrameProcessingRunnable. The runnable keeps only the newest frame, passes a copy of
 * it with its size and rotation to frameProcessor under processorLock, and returns each buffer to
 * the camera. stop ends the thread and closes the camera, while release also clears the overlay
 * and stops the processor.
 */
package vng.com.vn.trueid;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.nio.ByteBuffer;

import vng.com.vn.trueid.utils.facedetector.GraphicOverlay;

/**
 * The passive selfie's camera: opens the front camera through android.hardware.Camera, sizes its
 * NV21 preview and hands each preview frame to the frame processor on a processing thread.
 * CameraSourcePreview opens the camera and starts the thread; the fragment stops and releases it.
 */
public class CameraSource {
    /**
     * Target preview size; createCamera picks the supported size with the smallest sum of the
     * width and height differences from it.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    public final Activity activity;
    public final GraphicOverlay graphicOverlay;
    /** Guards frameProcessor, so the processing thread never uses a stopped one. */
    public final Object processorLock = new Object();
    public final FrameProcessingRunnable processingRunnable = new FrameProcessingRunnable();

    @Nullable
    public Camera camera;
    /**
     * stop joins this thread and then clears the field.
     */
    @Nullable
    public Thread processingThread;
    @Nullable
    public FrameProcessor frameProcessor;
    @Nullable
    public Size previewSize;
    /**
     * The side createCamera looks for, the front by default.
     */
    public int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    public int zoom = 1;
    /** Degrees the frames are turned from upright, as the detector needs them. */
    public int rotation;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
    }

    /** Opens the camera facing {@link #facing} with a preview near 640x480 that feeds processingRunnable. */
    public Camera createCamera() throws IOException {
        // The first camera facing the requested side is chosen. If there is none, IOException is
        // thrown before anything is opened.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // A 640x480 size has a difference of 0. Between 720x480 (80) and 800x600 (280),
            // 720x480 is taken. On a tie the earlier size stays, since only a strictly smaller
            // difference replaces it.
            int diff = Math.abs(size.width - PREVIEW_WIDTH) + Math.abs(size.height - PREVIEW_HEIGHT);
            if (best == null || diff < Math.abs(best.width - PREVIEW_WIDTH) + Math.abs(best.height - PREVIEW_HEIGHT)) {
                best = size;
            }
        }
        if (best == null) {
            throw new IOException("Could not find a preview size.");
        }
        previewSize = new Size(best.width, best.height);
        parameters.setPreviewSize(best.width, best.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        // The front camera adds the display rotation and reverses its display orientation because
        // its preview is mirrored. A front sensor at 270 with a display at 90 gives rotation 0,
        // while a back sensor at 90 with a display at 0 gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - rotation) % 360);
        } else {
            rotation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(rotation);
        }
        // The same rotation is kept in the field for FrameMetadata and set in the parameters for
        // pictures taken.
        parameters.setRotation(rotation);
        camera.setParameters(parameters);

        // With the buffered callback the camera only fills buffers it has been given, so every
        // buffer has to be returned to it.
        camera.setPreviewCallbackWithBuffer((data, cam) -> processingRunnable.setNextFrame(data, cam));
        // Each NV21 buffer holds 12 bits per pixel, so 640x480 needs 460800 bytes. With two
        // buffers, the camera can fill one while the runnable holds the other.
        for (int i = 0; i < 2; i++) {
            camera.addCallbackBuffer(new byte[best.width * best.height * 3 / 2]);
        }
        return camera;
    }

    /** Stops the processing thread and closes the camera; a later start opens it again. */
    public void stop() {
        // Clearing active wakes the runnable's wait, so run returns and the join can finish.
        processingRunnable.setActive(false);
        if (processingThread != null) {
            try {
                processingThread.join();
            } catch (InterruptedException e) {
                // The interrupt status is restored, and the thread reference is still dropped and
                // the camera still closed.
                Thread.currentThread().interrupt();
            }
            processingThread = null;
        }
        synchronized (this) {
            if (camera != null) {
                camera.stopPreview();
                // Removing the callback before release stops frames from reaching setNextFrame
                // from a released camera.
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
        }
    }

    /** Stops the camera and the frame processor for good. */
    public void release() {
        // Unlike stop, this also stops frameProcessor, so it is for ending the screen rather than
        // pausing it.
        graphicOverlay.clear();
        synchronized (processorLock) {
            stop();
            if (frameProcessor != null) {
                frameProcessor.stop();
            }
        }
    }

    /** Takes the newest preview frame and hands it to the frame processor, dropping older ones. */
    public class FrameProcessingRunnable implements Runnable {
        /**
         * Guards the hand-off between the camera's callback and run; active and pendingFrame are
         * only touched while holding it.
         */
        private final Object lock = new Object();
        /**
         * Starts true, so a new thread begins by waiting for frames. After setActive(false) the
         * runnable returns at once unless it is made active again.
         */
        private boolean active = true;
        @Nullable
        private byte[] pendingFrame;

        public void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        public void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // A frame not yet taken is replaced by the newer one and its buffer goes straight
                // back to the camera, so slow detection drops frames instead of queueing them.
                if (pendingFrame != null) {
                    camera.addCallbackBuffer(pendingFrame);
                }
                pendingFrame = data;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (lock) {
                    // Waits while active with nothing pending, and an interrupt ends the thread.
                    while (active && pendingFrame == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Deactivation takes priority over a pending frame, which is then not
                    // processed.
                    if (!active) {
                        return;
                    }
                    data = pendingFrame;
                    pendingFrame = null;
                }
                // When frameProcessor or previewSize is still null the frame is skipped, but its
                // buffer still goes back to the camera.
                synchronized (processorLock) {
                    if (frameProcessor != null && previewSize != null) {
                        // A copy, since the buffer goes back to the camera while detection may still run.
                        frameProcessor.processFrame(ByteBuffer.wrap(data.clone()),
                                new FrameMetadata(previewSize.getWidth(), previewSize.getHeight(), rotation),
                                graphicOverlay);
                    }
                }
                // Read once into a local, since stop may set camera to null in the meantime; the
                // buffer is only returned to a camera that is still open.
                Camera current = camera;
                if (current != null) {
                    current.addCallbackBuffer(data);
                }
            }
        }
    }
}
