// Stand-in for ML Kit's face detector (com.google.mlkit:face-detection), which no registry serves
// here. Written only from this project's callers. It runs no model: it reads the luminance plane
// of an NV21 or YV12 byte-buffer image and reports one face for the largest region that stands
// out from the background (the typical luminance of the image border), or no face when there is
// none.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceDetector {
    /** Luminance difference from the background that marks a pixel as foreground. */
    private static final int THRESHOLD = 40;
    /** Smallest region, as a fraction of the image area, that counts as a face. */
    private static final float MIN_REGION_FRACTION = 0.01f;

    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /**
     * Detects on the calling thread; the returned Task is already complete. Bounding boxes are
     * in the upright image, after the image's rotation is applied.
     */
    public Task<List<Face>> process(InputImage image) {
        // Unlike ML Kit, whose Task completes later on a background thread, this stub runs no
        // model, ignores the performance mode and reports at most one face.
        if (closed) {
            return Tasks.forException(new IllegalStateException("The detector is closed"));
        }
        int format = image.getFormat();
        ByteBuffer buffer = image.getByteBuffer();
        // ML Kit also takes bitmaps and media images; this stub fails the Task for anything but
        // NV21 or YV12 byte buffers.
        if (buffer == null || (format != InputImage.IMAGE_FORMAT_NV21
                && format != InputImage.IMAGE_FORMAT_YV12)) {
            return Tasks.forException(new IllegalArgumentException(
                    "Only NV21 and YV12 byte-buffer images are supported"));
        }
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= 0 || height <= 0 || buffer.capacity() < width * height) {
            return Tasks.forException(new IllegalArgumentException(
                    "The buffer is smaller than the luminance plane"));
        }
        Rect box = findRegion(luminance(buffer, width, height), width, height);
        if (box == null) {
            return Tasks.forResult(Collections.<Face>emptyList());
        }
        rotate(box, width, height, image.getRotationDegrees());
        boolean classified =
                options.getClassificationMode() == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
        List<Face> faces = new ArrayList<>();
        faces.add(new Face(box, classified));
        return Tasks.forResult(faces);
    }

    public void close() {
        closed = true;
    }

    private static int[] luminance(ByteBuffer buffer, int width, int height) {
        int[] y = new int[width * height];
        for (int i = 0; i < y.length; i++) {
            y[i] = buffer.get(i) & 0xff;
        }
        return y;
    }

    /** Median luminance of the outermost ring of pixels. */
    private static int background(int[] y, int width, int height) {
        int[] histogram = new int[256];
        int count = 0;
        for (int x = 0; x < width; x++) {
            histogram[y[x]]++;
            histogram[y[(height - 1) * width + x]]++;
            count += 2;
        }
        for (int row = 1; row < height - 1; row++) {
            histogram[y[row * width]]++;
            histogram[y[row * width + width - 1]]++;
            count += 2;
        }
        int seen = 0;
        for (int value = 0; value < 256; value++) {
            seen += histogram[value];
            if (seen * 2 >= count) {
                return value;
            }
        }
        return 255;
    }

    /**
     * Box of the largest 4-connected region of foreground pixels, or null when no region is big
     * enough.
     */
    private static Rect findRegion(int[] y, int width, int height) {
        int background = background(y, width, height);
        boolean[] seen = new boolean[y.length];
        int[] stack = new int[y.length];
        int minArea = Math.max(1, (int) (y.length * MIN_REGION_FRACTION));
        Rect best = null;
        int bestArea = 0;
        for (int start = 0; start < y.length; start++) {
            if (seen[start] || Math.abs(y[start] - background) <= THRESHOLD) {
                continue;
            }
            int left = width;
            int top = height;
            int right = -1;
            int bottom = -1;
            int area = 0;
            int size = 0;
            stack[size++] = start;
            seen[start] = true;
            while (size > 0) {
                int p = stack[--size];
                int px = p % width;
                int py = p / width;
                area++;
                left = Math.min(left, px);
                top = Math.min(top, py);
                right = Math.max(right, px);
                bottom = Math.max(bottom, py);
                if (px > 0) {
                    size = push(y, seen, stack, size, p - 1, background);
                }
                if (px < width - 1) {
                    size = push(y, seen, stack, size, p + 1, background);
                }
                if (py > 0) {
                    size = push(y, seen, stack, size, p - width, background);
                }
                if (py < height - 1) {
                    size = push(y, seen, stack, size, p + width, background);
                }
            }
            if (area >= minArea && area > bestArea) {
                bestArea = area;
                best = new Rect(left, top, right + 1, bottom + 1);
            }
        }
        return best;
    }

    private static int push(int[] y, boolean[] seen, int[] stack, int size, int p,
            int background) {
        if (!seen[p] && Math.abs(y[p] - background) > THRESHOLD) {
            seen[p] = true;
            stack[size++] = p;
        }
        return size;
    }

    /** Maps a box in the buffer's frame into the frame turned clockwise by rotation degrees. */
    private static void rotate(Rect box, int width, int height, int rotation) {
        int left = box.left;
        int top = box.top;
        int right = box.right;
        int bottom = box.bottom;
        switch (rotation) {
            case 90:
                box.set(height - bottom, left, height - top, right);
                break;
            case 180:
                box.set(width - right, height - bottom, width - left, height - top);
                break;
            case 270:
                box.set(top, width - right, bottom, width - left);
                break;
            default:
                break;
        }
    }
}
