// Stand-in for ML Kit face detection's landmark (com.google.mlkit:face-detection), which no
// registry serves here. Written only from this project's callers. The stand-in detector finds no
// landmarks, so none is ever made.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {
    public static final int MOUTH_BOTTOM = 0;
    public static final int MOUTH_RIGHT = 1;
    public static final int MOUTH_LEFT = 2;
    public static final int RIGHT_EYE = 3;
    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EAR = 5;
    public static final int LEFT_EAR = 6;
    public static final int RIGHT_CHEEK = 7;
    public static final int LEFT_CHEEK = 8;
    public static final int NOSE_BASE = 9;

    private final PointF position;

    FaceLandmark(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
