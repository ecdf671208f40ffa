/*
 * Robolectric test of BarcodeDetectorFrameHandler. Before each test a back camera mounted at 90
 * degrees is registered and the licence is turned on. Preview frames are then pushed through the
 * opened camera's shadow. The result handler must receive them, drop frames during the detection
 * interval after a hit, and ignore all frames once the handler is disabled.
 */
package io.gallero.sdk.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import io.gallero.sap.Licence;
import io.gallero.sdk.GalleroSDK;
import io.gallero.sdk.Pictures;
import io.gallero.sdk.barcode.entity.BarcodeScanningResult;

import java.util.ArrayList;
import java.util.List;

import net.syvodor.snap.camera.GalleroCameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeDetectorFrameHandlerTest {

  /** The device: one back camera, mounted turned by 90 degrees. */
  public static void backCamera() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(0, info);
  }

  /** The camera that the view opened, as Robolectric's shadow. */
  public static ShadowCamera camera(GalleroCameraView view) {
    // Reads the view's private camera field by reflection so the test can drive its preview
    // callback.
    return shadowOf((Camera) ReflectionHelpers.getField(view, "camera"));
  }

  @Before
  public void setUp() {
    backCamera();
    Licence.setActive(true);
  }

  @After
  public void tearDown() {
    Licence.setActive(false);
    ShadowCamera.clearCameraInfo();
  }

  @Test
  public void cameraFramesReachTheHandlersWithAPauseAfterEachHit() throws Exception {
    GalleroCameraView cameraView = new GalleroCameraView(Robolectric.buildActivity(Activity.class).setup().get(), null);
    BarcodeDetectorFrameHandler frameHandler =
      BarcodeDetectorFrameHandler.attach(cameraView, new GalleroSDK(RuntimeEnvironment.getApplication()));
    List<BarcodeScanningResult> results = new ArrayList<>();
    frameHandler.addResultHandler(result -> results.add(result));
    frameHandler.setDetectionInterval(300);
    cameraView.onResume();
    byte[] code = Pictures.nv21(Pictures.qrCode("https://gallero.example/live", 640, 480));

    // A blank frame of the same size gives a null result and the second frame gives the decoded
    // text. The third frame arrives right after a hit, inside the 300 ms interval, and adds
    // nothing, which leaves two results.
    camera(cameraView).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    camera(cameraView).invokePreviewCallback(code);
    camera(cameraView).invokePreviewCallback(code);
    assertEquals(2, results.size());
    assertNull(results.get(0));
    assertEquals("https://gallero.example/live", results.get(1).getText());

    // After 600 ms, twice the interval, the next frame is decoded again.
    Thread.sleep(600);
    camera(cameraView).invokePreviewCallback(code);
    assertEquals(3, results.size());

    frameHandler.setEnabled(false);
    // Once the handler is disabled, a frame sent after the interval has passed still gives no
    // result.
    Thread.sleep(600);
    camera(cameraView).invokePreviewCallback(code);
    assertEquals(3, results.size());
  }
}
