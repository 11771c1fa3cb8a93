/*
 * Holds the geometry the camera masks share. The frame is a rectangle centred at centerX and
 * centerY, frameWidth by frameHeight in size, and the cleared rectangle is that frame inset by
 * transOff. updateFrame rebuilds both whenever layoutFrame runs after a size change. cropToFrame
 * maps the cleared rectangle from view coordinates to bitmap coordinates to cut out the picture
 * under it, and the setters store a value and invalidate so the subclass's drawing picks it up.
 */
package vng.com.vn.trueid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base of the camera masks: a view covered by maskColor with a clear frame where the card or the
 * face goes. Subclasses read their styleables into these fields, draw the mask, the frame's dashes
 * and corners, and place the frame in updateFrame or layoutFrame.
 */
public class BaseFrameView extends View {
    /**
     * Read once, in construction.
     */
    @NonNull
    protected DisplayMetrics metrics;

    /** The frame on screen, in view coordinates. */
    @NonNull
    protected RectF frame = new RectF();
    /** The cleared area: the frame inset by transOff. */
    @NonNull
    protected RectF transparentFrame = new RectF();
    /** The area searched for text around the frame. */
    @NonNull
    protected RectF frameDetect = new RectF();

    /**
     * Frame geometry in pixels, which subclasses set before updateFrame runs. All of these start
     * at 0, which gives an empty frame at the origin.
     */
    protected float centerX;
    protected float centerY;
    protected float frameWidth;
    protected float frameHeight;
    protected float transOff;
    protected float roundRadius;

    protected int maskColor;
    protected int dashColor;
    protected int cornerColor;
    protected int progress;

    /** Corner mark drawn at the frame's corners, connerSize wide; none when null. */
    @Nullable
    protected Bitmap conner;
    protected float connerSize;

    @NonNull
    protected Paint cornerPaint = new Paint();
    @NonNull
    protected Paint dashPaint = new Paint();
    @NonNull
    protected Paint transparentPaint = new Paint();

    /**
     * Only these three- and four-argument constructors exist in this class, and both read the
     * display metrics.
     */
    public BaseFrameView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        metrics = getResources().getDisplayMetrics();
    }

    public BaseFrameView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        metrics = getResources().getDisplayMetrics();
    }

    @NonNull
    public RectF getFrame() {
        // Returns the live rectangle, not a copy. updateFrame replaces the object, so a reference
        // held from an earlier call goes stale.
        return frame;
    }

    @NonNull
    public RectF getFrameDetect() {
        return frameDetect;
    }

    /** Places the frame around the centre, inset by transOff for the cleared area. */
    public void updateFrame() {
        // With the centre at (540, 960), an 800x500 frame spans 140..940 across and 710..1210
        // down, and a transOff of 10 clears 150..930 across and 720..1200 down.
        frame = new RectF(centerX - frameWidth / 2, centerY - frameHeight / 2,
                centerX + frameWidth / 2, centerY + frameHeight / 2);
        transparentFrame = new RectF(frame.left + transOff, frame.top + transOff,
                frame.right - transOff, frame.bottom - transOff);
    }

    /** Runs when the view gets its size. */
    public void layoutFrame() {
        // Overridable step that runs between a size change and updateFrame.
        updateFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs after super, by which point getWidth and getHeight already return the new size.
        layoutFrame();
    }

    /**
     * The part of a bitmap that stretched over the whole view lies under the cleared frame. A
     * 540x960 picture in a 1080x1920 view maps each view pixel to half an image pixel.
     */
    @NonNull
    public Bitmap cropToFrame(@NonNull Bitmap image) {
        float xRatio = (float) image.getWidth() / getWidth();
        float yRatio = (float) image.getHeight() / getHeight();
        // A transparentFrame.left of 150 with a ratio of 0.5 gives column 75, and negative edges
        // are clamped to 0.
        int left = Math.max(0, (int) (transparentFrame.left * xRatio));
        int top = Math.max(0, (int) (transparentFrame.top * yRatio));
        // Taking the smaller of what remains of the image and the scaled size keeps left plus
        // width inside the bitmap, as createBitmap requires.
        int width = Math.min(image.getWidth() - left, (int) (transparentFrame.width() * xRatio));
        int height = Math.min(image.getHeight() - top, (int) (transparentFrame.height() * yRatio));
        return Bitmap.createBitmap(image, left, top, width, height);
    }

    /**
     * Each setter stores its value and invalidates, so the next draw uses it; only setDashColor
     * also updates a paint directly.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
        invalidate();
    }

    public void setDashColor(int dashColor) {
        this.dashColor = dashColor;
        dashPaint.setColor(dashColor);
        invalidate();
    }

    public void setRoundRadius(int roundRadius) {
        this.roundRadius = roundRadius;
        invalidate();
    }
}
