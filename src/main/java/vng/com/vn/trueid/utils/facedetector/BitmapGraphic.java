/*
 * Draws one bitmap onto a GraphicOverlay through the overlay's transform matrix, so it matches the
 * scaled, cropped and possibly mirrored preview.
 */
package vng.com.vn.trueid.utils.facedetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapGraphic extends GraphicOverlay.Graphic {
	public final Bitmap bitmap;

	public BitmapGraphic(GraphicOverlay overlay, Bitmap bitmap) {
		super(overlay);

		this.bitmap = bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, overlay.transformMatrix, null);
	}
}
