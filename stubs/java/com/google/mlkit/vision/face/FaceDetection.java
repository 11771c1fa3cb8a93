// Stand-in for ML Kit face detection's entry point (com.google.mlkit:face-detection), which no
// registry serves here. Written only from this project's callers.
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
