/*
 * Three outcomes of a detection attempt: passed, failed, or still under way.
 */
package vng.com.vn.trueid;

public enum DetectionResult {
    Success,
    Fail,
    Detecting
}
