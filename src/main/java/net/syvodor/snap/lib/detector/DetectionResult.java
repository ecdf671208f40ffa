package net.syvodor.snap.lib.detector;

/**
 * The outcome of looking for a document in an image.
 */
public enum DetectionResult {
    /**
     * PolygonView shows its OK colours only for OK, not for any OK_BUT value.
     */
    OK, OK_BUT_TOO_SMALL, OK_BUT_BAD_ANGLES, OK_BUT_BAD_ASPECT_RATIO, ERROR_NOTHING_DETECTED, ERROR_TOO_DARK,
    ERROR_TOO_NOISY
}
