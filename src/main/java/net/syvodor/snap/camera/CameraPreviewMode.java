package net.syvodor.snap.camera;

/**
 * How the camera preview sits in its view: filling it (the overflow cut off) or fitting in it.
 */
public enum CameraPreviewMode {
    /**
     * FILL_IN scales by the larger factor, FIT_IN by the smaller one.
     */
    FILL_IN,
    FIT_IN
}
