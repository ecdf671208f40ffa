package net.syvodor.snap.camera;

/**
 * Receives a picture taken by the camera: the JPEG and the degrees it must be turned clockwise to
 * stand upright.
 */
public interface PictureCallback {
    /**
     * imageOrientation is the view's orientation as found when the camera was opened, not at
     * capture time.
     */
    void onPictureTaken(byte[] image, int imageOrientation);
}
