/*
 * Shows a camera preview in a SurfaceView child and starts the camera once both startRequested and
 * surfaceAvailable are true; the surface callback retries the start, so whichever condition comes
 * last triggers it. Starting opens the camera on the surface, launches frame processing and sizes
 * any GraphicOverlay to the preview; onLayout crops the surface to fill the view.
 */
package vng.com.vn.trueid.utils.facedetector;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

import vng.com.vn.trueid.CameraSource;

/** Preview the camera image in the screen. */
public class CameraSourcePreview extends ViewGroup {
  private static final String TAG = "MIDemoApp:Preview";

  public final Context context;
  public final SurfaceView surfaceView;
  public boolean startRequested;
  public boolean surfaceAvailable;
  public CameraSource cameraSource;

  public GraphicOverlay graphicOverlay;

  public CameraSourcePreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    this.startRequested = false;
    this.surfaceAvailable = false;

    surfaceView = new SurfaceView(context);
    surfaceView.getHolder().addCallback(new HolderCallback());
    addView(surfaceView);
  }

  public class HolderCallback implements SurfaceHolder.Callback {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      // SurfaceHolder callbacks cannot throw checked exceptions, so an IOException from attaching
      // the preview display is logged, not rethrown.
      surfaceAvailable = true;
      try {
        startCameraIfReady();
      } catch (IOException e) {
        Log.e(TAG, "Could not start camera source.", e);
      }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surface) {
      surfaceAvailable = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
  }

  public interface CaptureCallback {
    void onBitmapCaptured(Bitmap bitmap);
    void onCaptureFailed();
  }

  public final void startCameraIfReady() throws IOException {
    // If either flag is false nothing happens and startRequested stays set for the next try;
    // cameraSource must already be assigned, as the block locks on it.
    if (startRequested && surfaceAvailable) {
      CameraSource source = cameraSource;
      SurfaceHolder holder = surfaceView.getHolder();
      synchronized (source) {
        // Open the camera and start the preview and frame processing only once
        if (source.camera == null) {
          Camera camera = source.createCamera();
          source.camera = camera;
          camera.setPreviewDisplay(holder);
          source.camera.startPreview();
          source.processingThread = new Thread(source.processingRunnable);
          source.processingRunnable.setActive(true);
          source.processingThread.start();
        }
      }
      requestLayout();

      if (graphicOverlay != null) {
        // For a 640x480 preview, min is 480 and max 640, so portrait gives the overlay 480x640 and
        // landscape 640x480; a front camera turns on mirroring.
        Size size = cameraSource.previewSize;
        int min = Math.min(size.getWidth(), size.getHeight());
        int max = Math.max(size.getWidth(), size.getHeight());
        boolean isFacingFront = cameraSource.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (isPortraitMode()) {
          // Swap width and height sizes when in portrait
          graphicOverlay.setImageSize(min, max, isFacingFront);
        } else {
          graphicOverlay.setImageSize(max, min, isFacingFront);
        }
        graphicOverlay.clear();
      }

      // Clearing the request means a later surfaceCreated starts nothing until a new start is
      // requested.
      startRequested = false;
    }
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Defaults to 320x240 until a source with a preview size exists.
    int previewWidth = 320;
    int previewHeight = 240;
    if (cameraSource != null) {
      Size size = cameraSource.previewSize;
      if (size != null) {
        previewWidth = size.getWidth();
        previewHeight = size.getHeight();
      }
    }

    // Swap width and height sizes when in portrait
    if (isPortraitMode()) {
      int tmp = previewWidth;
      //noinspection SuspiciousNameCombination
      previewWidth = previewHeight;
      previewHeight = tmp;
    }

    final int viewWidth = right - left;
    final int viewHeight = bottom - top;

    final float previewRatio = (float) previewWidth / previewHeight;
    final float viewRatio = (float) viewWidth / viewHeight;

    // A 640x480 preview in portrait swaps to 480x640, ratio 0.75; in a 1080x1920 view (ratio
    // 0.5625) compensationWidth is (1440 - 1080) / 2 = 180, so the surface spans -180 to 1260 and
    // is cropped evenly on both sides.
    if (previewRatio > viewRatio) {
      int compensationWidth = (int) (previewRatio * viewHeight - viewWidth) / 2;
      surfaceView.layout(-compensationWidth, 0, viewWidth + compensationWidth, viewHeight);
    } else {
      // Otherwise the surface overflows above and below instead; equal ratios give zero and an
      // exact fit.
      int compensationHeight = (int) (viewWidth / previewRatio - viewHeight) / 2;
      surfaceView.layout(0, -compensationHeight, viewWidth, viewHeight + compensationHeight);
    }
  }

  /**
   * Only ORIENTATION_PORTRAIT counts as portrait; landscape and any other value return false, the
   * latter with a debug log.
   */
  public final boolean isPortraitMode() {
    int orientation = context.getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return false;
    }
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      return true;
    }

    Log.d(TAG, "isPortraitMode returning false by default");
    return false;
  }
}
