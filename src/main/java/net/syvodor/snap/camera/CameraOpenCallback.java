package net.syvodor.snap.camera;

/**
 * Told when the camera has been opened and its preview started.
 */
public interface CameraOpenCallback {
    /**
     * Called at the end of onResume, only when a back camera has been opened.
     */
    void onCameraOpened();
}
