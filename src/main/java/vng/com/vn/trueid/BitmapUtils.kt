package vng.com.vn.trueid

import android.graphics.Bitmap
import android.graphics.Matrix

class BitmapUtils {
    companion object {
        /**
         * Returns a center-cropped Bitmap specified by the given `width` and
         * `height`. The cropping region can be offset by specifying the center
         * of the cropping region, as a percentage of the image dimensions. The
         * center of the image is specified by using the value 0.5f, and the top
         * left of the image is specified using the value 0.0f.
         *
         * @param src The Bitmap from which to crop a region
         * @param width The width of the cropped region
         * @param height The height of the cropped region
         * @param horizontalCenterPercent A value between 0.0f (left) and 1.0f (right),
         * inclusive, specifying the horizontal center of the cropping region
         * as a percentage from the left edge of the image.
         * @param verticalCenterPercent A value between 0.0f (top) and 1.0f (bottom),
         * inclusive, specifying the vertical center of the cropping region
         * as a percentage from the top edge of the image.
         * @return A Bitmap with the specified dimensions cropped from the original
         */
        fun cropCenter(
            src: Bitmap, width: Int, height: Int,
            horizontalCenterPercent: Float, verticalCenterPercent: Float
        ): Bitmap {
            require(
                !(horizontalCenterPercent < 0) && !(horizontalCenterPercent > 1) &&
                    !(verticalCenterPercent < 0) && !(verticalCenterPercent > 1)
            ) { "horizontalCenterPercent and verticalCenterPercent must be between 0.0f and 1.0f, inclusive." }
            // When the size already matches, the same instance is returned, not a copy, so
            // recycling the result also recycles src.
            val srcWidth = src.width
            val srcHeight = src.height

            // If the source bitmap is the same size, return it.
            if (srcWidth == width && srcHeight == height) return src

            // compute the scale to use on the matrix. this will be the
            // maximum scale value that does not violate the cropping region
            // for either dimension
            val scale =
                Math.max(width / srcWidth.toFloat(), height / srcHeight.toFloat())

            // create a matrix to scale the source bitmap to the desired size
            val m = Matrix()
            // Scaling by the larger ratio makes the scaled source cover the target in both
            // dimensions. Example: a 400x300 source cropped to 200x200 gives scale max(0.5, 0.667)
            // = 0.667, so a 300x300 region is cut and shrunk to 200x200.
            m.setScale(scale, scale)

            // compute the actual width and height of the source image when
            // scaled
            val adjustedWidth = Math.round(width / scale)
            // Because scale is at least width/srcWidth and height/srcHeight, this region fits
            // inside the source except for rounding.
            val adjustedHeight = Math.round(height / scale)

            // compute the top-left x and y positions of the cropping bounds
            val x = (srcWidth * horizontalCenterPercent - adjustedWidth / 2).toInt()
            // adjustedWidth / 2 is integer division, so an odd size moves the origin by half a
            // pixel. In the example, x = 400*0.5 - 150 = 50 and y = 0. The clamp below pins the
            // origin to 0 when the region is as large as the source.
            val y = (srcHeight * verticalCenterPercent - adjustedHeight / 2).toInt()
            // if the cropping region extends beyond the image dimensions, we
            // nudge the x and y positions back into bounds.
            return Bitmap.createBitmap(
                src,
                Math.max(Math.min(x, srcWidth - adjustedWidth), 0),
                Math.max(Math.min(y, srcHeight - adjustedHeight), 0),
                adjustedWidth,
                adjustedHeight,
                m,
                true
            )
        }
    }

}
