// Stand-in for ML Kit face detection's options (com.google.mlkit:face-detection), which no
// registry serves here. Written only from this project's callers.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    private static final int CLASSIFICATION_MODE_NONE = 1;

    private final int classificationMode;
    /**
     * Kept only for toString; ML Kit uses it to trade speed for accuracy, while this stub ignores
     * it.
     */
    private final int performanceMode;

    private FaceDetectorOptions(int classificationMode, int performanceMode) {
        this.classificationMode = classificationMode;
        this.performanceMode = performanceMode;
    }

    int getClassificationMode() {
        return classificationMode;
    }

    @Override
    public String toString() {
        return "FaceDetectorOptions{classificationMode=" + classificationMode
                + ", performanceMode=" + performanceMode + "}";
    }

    public static class Builder {
        private int classificationMode = CLASSIFICATION_MODE_NONE;
        private int performanceMode = PERFORMANCE_MODE_FAST;

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder setPerformanceMode(int performanceMode) {
            this.performanceMode = performanceMode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(classificationMode, performanceMode);
        }
    }
}
