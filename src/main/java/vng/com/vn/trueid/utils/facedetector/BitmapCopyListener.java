/*
 * Forwards the result of a PixelCopy request to a capture callback, passing on the destination
 * bitmap when the copy succeeds.
 */
package vng.com.vn.trueid.utils.facedetector;

import android.graphics.Bitmap;
import android.view.PixelCopy;

public class BitmapCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
  public final CameraSourcePreview.CaptureCallback callback;
  public final Bitmap bitmap;

  public BitmapCopyListener(CameraSourcePreview preview, CameraSourcePreview.CaptureCallback callback, Bitmap bitmap) {
    this.callback = callback;
    this.bitmap = bitmap;
  }

  @Override
  public void onPixelCopyFinished(int copyResult) {
    // Every other result code, such as a timeout, calls onCaptureFailed without the bitmap.
    if (copyResult == PixelCopy.SUCCESS) {
      callback.onBitmapCaptured(bitmap);
    }
    else {
      callback.onCaptureFailed();
    }
  }
}
