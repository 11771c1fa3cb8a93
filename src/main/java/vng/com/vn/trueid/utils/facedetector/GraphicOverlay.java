package vng.com.vn.trueid.utils.facedetector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/** A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview). */
public class GraphicOverlay extends View {

  /**
   * Guards graphics and the image size fields, so addGraphic, clear and setImageSize can run on
   * other threads while onDraw reads them.
   */
  public final Object lock = new Object();
  public final List<Graphic> graphics = new ArrayList<>();
  public final Matrix transformMatrix = new Matrix();

  public int imageWidth;
  public int imageHeight;

  public float scale = 1.0f;
  public float offsetX = 0.0f;
  public float offsetY = 0.0f;
  public boolean mirrored;

  /**
   * Starts true and is set again on every layout change and new image size, so the matrix is
   * rebuilt before the next draw.
   */
  public boolean transformDirty = true;

  public GraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
    addOnLayoutChangeListener((view, i, i1, i2, i3, i4, i5, i6, i7) ->
      transformDirty = true);
  }

  /**
   * Removes all graphics from the overlay.
   */
  public void clear() {
    synchronized (lock) {
      graphics.clear();
    }
    // postInvalidate may be called from any thread, unlike invalidate.
    postInvalidate();
  }

  /**
   * Adds a graphic to the overlay.
   */
  public void addGraphic(Graphic graphic) {
    // No redraw is requested here; the graphic appears on the next draw.
    synchronized (lock) {
      graphics.add(graphic);
    }
  }

  /**
   * Sets the camera attributes for size and facing direction, which informs how to transform image
   * coordinates later.
   */
  public void setImageSize(int imageWidth, int imageHeight, boolean mirrored) {
    // Rejects zero or negative sizes with IllegalStateException; updateTransform divides by them.
    Preconditions.checkState(imageWidth > 0, "image width must be positive");
    Preconditions.checkState(imageHeight > 0, "image height must be positive");

    synchronized (lock) {
      this.imageWidth = imageWidth;
      this.imageHeight = imageHeight;
      this.mirrored = mirrored;
      transformDirty = true;
    }

    postInvalidate();
  }

  /**
   * Draws the overlay with its associated graphic objects.
   */
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    synchronized (lock) {
      // Runs under the lock so the matrix matches the size and mirror fields the graphics read.
      updateTransform();

      for (Graphic graphic : graphics) {
        graphic.draw(canvas);
      }
    }
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public int getImageHeight() {
    return imageHeight;
  }

  public final void updateTransform() {
    // Fields are 0 before the first setImageSize, so nothing is computed until then.
    if (!transformDirty || imageWidth <= 0 || imageHeight <= 0) {
      return;
    }

    float viewRatio = (float) getWidth() / getHeight();
    float imageRatio = (float) imageWidth / imageHeight;

    offsetX = 0;
    offsetY = 0;
    // Center-crop, matching CameraSourcePreview. Example: image 480x640 (0.75), view 1080x1920
    // (0.5625) takes the else branch: scale 1920/640 = 3, scaled width 1440, offsetX (1440-1080)/2
    // = 180.
    if (viewRatio > imageRatio) {
      scale = (float) getWidth() / imageWidth;
      offsetY = getWidth() / imageRatio - getHeight();
      offsetY /= 2;
    } else {
      scale = (float) getHeight() / imageHeight;
      offsetX  = getHeight() * imageRatio - getWidth();
      offsetX  /= 2;
    }

    transformMatrix.reset();
    transformMatrix.setScale(scale, scale);
    // Offsets are in view pixels, so they apply after scaling.
    transformMatrix.postTranslate(-offsetX, -offsetY);

    if (mirrored) {
      // Front camera: flip around the view's vertical center line.
      transformMatrix.postScale(-1, 1, getWidth() / 2f, getHeight() / 2f);
    }

    transformDirty = false;
  }

  /**
   * Base class for a custom graphics object to be rendered within the graphic overlay.
   * Subclass this and implement the {@link Graphic#draw(Canvas)} method to special graphical element.
   */
  public abstract static class Graphic {
    public GraphicOverlay overlay;

    public Graphic(GraphicOverlay overlay) {
      this.overlay = overlay;
    }

    /** Draws the graphic on the supplied canvas.  */
    public abstract void draw(Canvas canvas);

    /**
     * Adjusts a horizontal value of the supplied value in the image scale to the corresponding
     * horizontal value in the preview.
     */
    public float scaleX(float horizontal) {
      return horizontal * overlay.scale;
    }

    /**
     * Adjusts the x coordinate from the image's coordinate system to the view coordinate system.
     */
    public float translateX(float x) {
      if (overlay.mirrored) {
        // Flips after scaling and cropping, matching the matrix. Example: width 1080, scale 3,
        // offsetX 180, x = 100: 300-180 = 120, then 1080-120 = 960.
        return overlay.getWidth() - (scaleX(x) - overlay.offsetX);
      } else {
        return scaleX(x) - overlay.offsetX;
      }
    }

    /**
     * Adjusts the y coordinate from the image's coordinate system to the view coordinate system.
     */
    public float translateY(float y) {
      // y is never mirrored; only scale and the vertical crop apply.
      return y * overlay.scale - overlay.offsetY;
    }
  }
}
