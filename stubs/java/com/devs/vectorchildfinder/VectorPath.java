// Stand-in for a path of VectorChildFinder (com.devs:vectorchildfinder), which no registry serves
// here. Written only from this project's callers. Changing a colour shows the next time the
// ImageView holding the drawable is drawn (for example after imageView.invalidate()).
package com.devs.vectorchildfinder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One {@code <path>} of a vector drawable loaded by {@link VectorChildFinder}.
 */
public class VectorPath {
    final String name;
    final Path path;
    private int fillColor;
    private int strokeColor;
    final float strokeWidth;
    final float fillAlpha;
    final float strokeAlpha;
    final Paint.Cap strokeLineCap;
    final Paint.Join strokeLineJoin;
    final float strokeMiterLimit;

    VectorPath(String name, Path path, int fillColor, int strokeColor, float strokeWidth,
            float fillAlpha, float strokeAlpha, Paint.Cap strokeLineCap,
            Paint.Join strokeLineJoin, float strokeMiterLimit) {
        this.name = name;
        this.path = path;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillAlpha = fillAlpha;
        this.strokeAlpha = strokeAlpha;
        this.strokeLineCap = strokeLineCap;
        this.strokeLineJoin = strokeLineJoin;
        this.strokeMiterLimit = strokeMiterLimit;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    /** Draws in viewport coordinates; rootAlpha is 0 to 1. */
    void draw(Canvas canvas, Paint paint, float rootAlpha) {
        int fill = alpha(fillColor, fillAlpha * rootAlpha);
        if (Color.alpha(fill) != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawPath(path, paint);
        }
        int stroke = alpha(strokeColor, strokeAlpha * rootAlpha);
        if (strokeWidth > 0 && Color.alpha(stroke) != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(stroke);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(strokeLineCap);
            paint.setStrokeJoin(strokeLineJoin);
            paint.setStrokeMiter(strokeMiterLimit);
            canvas.drawPath(path, paint);
        }
    }

    private static int alpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
        return (color & 0x00ffffff) | (a << 24);
    }
}
