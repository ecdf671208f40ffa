package io.gallero.sdk;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test shadow: the camera takes the picture a test sets, where Robolectric's own shadow delivers
 * an empty JPEG.
 */
@Implements(Camera.class)
public class ShadowCameraPicture extends ShadowCamera {
  /**
   * Static, so a value set by one test persists; empty until a test sets it.
   */
  public static byte[] picture = new byte[0];

  @RealObject
  private Camera camera;

  @Implementation
  @Override
  protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
    // Only the JPEG callback is given the picture; the shutter and raw callbacks are never called.
    if (jpeg != null) {
      jpeg.onPictureTaken(picture, camera);
    }
  }
}
