// Stand-in for VectorChildFinder (com.devs:vectorchildfinder), which no registry serves here.
// Written only from this project's callers. androidx.vectordrawable's VectorDrawableCompat keeps
// its paths and its find-by-name package-private, so this stand-in reads the vector XML resource
// itself (solid colours; vector, group, path and clip-path elements), draws it with its own small
// Drawable and shows that in the ImageView. Path data is parsed by androidx.core's PathParser.
package com.devs.vectorchildfinder;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.graphics.PathParser;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VectorChildFinder {
    private static final int[] VECTOR_ATTRS = sorted(android.R.attr.width,
            android.R.attr.height, android.R.attr.viewportWidth, android.R.attr.viewportHeight,
            android.R.attr.alpha);
    private static final int[] GROUP_ATTRS = sorted(android.R.attr.rotation,
            android.R.attr.pivotX, android.R.attr.pivotY, android.R.attr.scaleX,
            android.R.attr.scaleY, android.R.attr.translateX, android.R.attr.translateY);
    private static final int[] PATH_ATTRS = sorted(android.R.attr.name, android.R.attr.pathData,
            android.R.attr.fillColor, android.R.attr.strokeColor, android.R.attr.strokeWidth,
            android.R.attr.fillAlpha, android.R.attr.strokeAlpha, android.R.attr.strokeLineCap,
            android.R.attr.strokeLineJoin, android.R.attr.strokeMiterLimit,
            android.R.attr.fillType);

    private final VectorPathsDrawable drawable;

    /**
     * Loads the vector drawable resource and shows it in the ImageView.
     *
     * @param context used to read the resource; the ImageView's context when null
     * @throws IllegalArgumentException when the resource is not a readable vector drawable
     */
    public VectorChildFinder(Context context, int vectorResId, ImageView imageView) {
        Context ctx = context != null ? context : imageView.getContext();
        XmlResourceParser parser = ctx.getResources().getXml(vectorResId);
        try {
            drawable = inflate(ctx, parser);
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            throw new IllegalArgumentException("Not a readable vector drawable: " + vectorResId, e);
        } finally {
            parser.close();
        }
        imageView.setImageDrawable(drawable);
    }

    /**
     * The first path with this android:name, or null.
     */
    public VectorPath findPathByName(String name) {
        return find(drawable.root, name);
    }

    private static VectorPath find(Group group, String name) {
        for (Object child : group.children) {
            if (child instanceof VectorPath && name.equals(((VectorPath) child).name)) {
                return (VectorPath) child;
            }
            if (child instanceof Group) {
                VectorPath found = find((Group) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static VectorPathsDrawable inflate(Context ctx, XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        VectorPathsDrawable result = null;
        Deque<Group> groups = new ArrayDeque<>();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.END_TAG && "group".equals(parser.getName())) {
                groups.pop();
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (result == null) {
                if (!"vector".equals(tag)) {
                    throw new XmlPullParserException("Root is not <vector>: " + tag);
                }
                result = readVector(ctx, parser);
                groups.push(result.root);
            } else if ("group".equals(tag)) {
                Group group = readGroup(ctx, parser);
                groups.peek().children.add(group);
                groups.push(group);
            } else if ("path".equals(tag)) {
                groups.peek().children.add(readPath(ctx, parser));
            } else if ("clip-path".equals(tag)) {
                groups.peek().children.add(readClipPath(ctx, parser));
            }
        }
        if (result == null) {
            throw new XmlPullParserException("No <vector> element");
        }
        return result;
    }

    private static VectorPathsDrawable readVector(Context ctx, AttributeSet set) {
        TypedArray a = ctx.obtainStyledAttributes(set, VECTOR_ATTRS);
        try {
            float viewportWidth = a.getFloat(index(VECTOR_ATTRS, android.R.attr.viewportWidth), 0);
            float viewportHeight =
                    a.getFloat(index(VECTOR_ATTRS, android.R.attr.viewportHeight), 0);
            if (viewportWidth <= 0 || viewportHeight <= 0) {
                throw new IllegalArgumentException("The viewport must be positive");
            }
            return new VectorPathsDrawable(
                    (int) Math.ceil(a.getDimension(index(VECTOR_ATTRS, android.R.attr.width), 0)),
                    (int) Math.ceil(a.getDimension(index(VECTOR_ATTRS, android.R.attr.height), 0)),
                    viewportWidth, viewportHeight,
                    a.getFloat(index(VECTOR_ATTRS, android.R.attr.alpha), 1f));
        } finally {
            a.recycle();
        }
    }

    private static Group readGroup(Context ctx, AttributeSet set) {
        TypedArray a = ctx.obtainStyledAttributes(set, GROUP_ATTRS);
        try {
            float pivotX = a.getFloat(index(GROUP_ATTRS, android.R.attr.pivotX), 0);
            float pivotY = a.getFloat(index(GROUP_ATTRS, android.R.attr.pivotY), 0);
            Matrix matrix = new Matrix();
            matrix.postTranslate(-pivotX, -pivotY);
            matrix.postScale(a.getFloat(index(GROUP_ATTRS, android.R.attr.scaleX), 1),
                    a.getFloat(index(GROUP_ATTRS, android.R.attr.scaleY), 1));
            matrix.postRotate(a.getFloat(index(GROUP_ATTRS, android.R.attr.rotation), 0));
            matrix.postTranslate(
                    a.getFloat(index(GROUP_ATTRS, android.R.attr.translateX), 0) + pivotX,
                    a.getFloat(index(GROUP_ATTRS, android.R.attr.translateY), 0) + pivotY);
            return new Group(matrix);
        } finally {
            a.recycle();
        }
    }

    private static VectorPath readPath(Context ctx, AttributeSet set) {
        TypedArray a = ctx.obtainStyledAttributes(set, PATH_ATTRS);
        try {
            Path path = pathData(a.getString(index(PATH_ATTRS, android.R.attr.pathData)));
            if (a.getInt(index(PATH_ATTRS, android.R.attr.fillType), 0) == 1) {
                path.setFillType(Path.FillType.EVEN_ODD);
            }
            int cap = a.getInt(index(PATH_ATTRS, android.R.attr.strokeLineCap), 0);
            int join = a.getInt(index(PATH_ATTRS, android.R.attr.strokeLineJoin), 0);
            return new VectorPath(
                    a.getString(index(PATH_ATTRS, android.R.attr.name)),
                    path,
                    a.getColor(index(PATH_ATTRS, android.R.attr.fillColor), 0),
                    a.getColor(index(PATH_ATTRS, android.R.attr.strokeColor), 0),
                    a.getFloat(index(PATH_ATTRS, android.R.attr.strokeWidth), 0),
                    a.getFloat(index(PATH_ATTRS, android.R.attr.fillAlpha), 1),
                    a.getFloat(index(PATH_ATTRS, android.R.attr.strokeAlpha), 1),
                    cap == 1 ? Paint.Cap.ROUND : cap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT,
                    join == 1 ? Paint.Join.ROUND : join == 2 ? Paint.Join.BEVEL : Paint.Join.MITER,
                    a.getFloat(index(PATH_ATTRS, android.R.attr.strokeMiterLimit), 4));
        } finally {
            a.recycle();
        }
    }

    private static Path readClipPath(Context ctx, AttributeSet set) {
        TypedArray a = ctx.obtainStyledAttributes(set, PATH_ATTRS);
        try {
            return pathData(a.getString(index(PATH_ATTRS, android.R.attr.pathData)));
        } finally {
            a.recycle();
        }
    }

    private static Path pathData(String data) {
        return data == null ? new Path() : PathParser.createPathFromPathData(data);
    }

    private static int[] sorted(int... attrs) {
        int[] copy = attrs.clone();
        Arrays.sort(copy);
        return copy;
    }

    private static int index(int[] attrs, int attr) {
        return Arrays.binarySearch(attrs, attr);
    }

    /** A {@code <group>} (or the root): its transform and its children in order. */
    private static final class Group {
        final Matrix matrix;
        /** VectorPath, Group, or Path for a clip-path. */
        final List<Object> children = new ArrayList<>();

        Group(Matrix matrix) {
            this.matrix = matrix;
        }
    }

    /** Draws the parsed tree scaled from the viewport to the drawable's bounds. */
    private static final class VectorPathsDrawable extends Drawable {
        final Group root = new Group(new Matrix());
        private final int width;
        private final int height;
        private final float viewportWidth;
        private final float viewportHeight;
        private final float vectorAlpha;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int alpha = 255;

        VectorPathsDrawable(int width, int height, float viewportWidth, float viewportHeight,
                float vectorAlpha) {
            this.width = width;
            this.height = height;
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
            this.vectorAlpha = vectorAlpha;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) {
                return;
            }
            int saved = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / viewportWidth, bounds.height() / viewportHeight);
            drawGroup(canvas, root, vectorAlpha * alpha / 255f);
            canvas.restoreToCount(saved);
        }

        private void drawGroup(Canvas canvas, Group group, float rootAlpha) {
            int saved = canvas.save();
            canvas.concat(group.matrix);
            for (Object child : group.children) {
                if (child instanceof VectorPath) {
                    ((VectorPath) child).draw(canvas, paint, rootAlpha);
                } else if (child instanceof Group) {
                    drawGroup(canvas, (Group) child, rootAlpha);
                } else {
                    canvas.clipPath((Path) child);
                }
            }
            canvas.restoreToCount(saved);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public int getAlpha() {
            return alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        @SuppressWarnings("deprecation") // still abstract in Drawable
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
