// Stand-in for ML Kit face detection's face (com.google.mlkit:face-detection), which no registry
// serves here. Written only from this project's callers.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * A face found by the stand-in detector: a bounding box, a frontal pose and, when classification
 * was asked for, fixed probabilities for open eyes and smiling.
 */
public class Face {
    /**
     * Fixed here; ML Kit scores each face's eyes and smile.
     */
    private static final float EYE_OPEN_PROBABILITY = 0.9f;
    private static final float SMILING_PROBABILITY = 0.1f;

    private final Rect boundingBox;
    private final boolean classified;

    Face(Rect boundingBox, boolean classified) {
        this.boundingBox = boundingBox;
        this.classified = classified;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /**
     * Always 0 here; ML Kit estimates the head pose from the image.
     */
    public float getHeadEulerAngleX() {
        return 0f;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }

    /** Null unless the options asked for CLASSIFICATION_MODE_ALL. */
    public Float getLeftEyeOpenProbability() {
        return classified ? EYE_OPEN_PROBABILITY : null;
    }

    /** Null unless the options asked for CLASSIFICATION_MODE_ALL. */
    public Float getRightEyeOpenProbability() {
        return classified ? EYE_OPEN_PROBABILITY : null;
    }

    /** Null unless the options asked for CLASSIFICATION_MODE_ALL. */
    public Float getSmilingProbability() {
        return classified ? SMILING_PROBABILITY : null;
    }

    /** Always null: the stand-in does not track faces across frames. */
    public Integer getTrackingId() {
        return null;
    }

    /** Always null: the stand-in finds no landmarks. */
    public FaceLandmark getLandmark(int landmarkType) {
        return null;
    }
}
