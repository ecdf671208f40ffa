/*
 * Drives the MRZ scanner activity under Robolectric and checks how it finishes. Each test starts
 * the activity with a fixed finder size and waits until its camera view holds an opened camera. It
 * then either feeds synthetic preview frames or clicks buttons, and checks the activity's result
 * code and result intent. setUp must run before any activity is built: it registers a back camera,
 * turns the licence on and grants the camera permission. tearDown turns the licence off and clears
 * the camera info, so no state leaks into the next test.
 */
package io.gallero.sdk.ui.view.mrz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import io.gallero.mrzscanner.model.MRZDocumentType;
import io.gallero.mrzscanner.model.MRZRecognitionResult;
import io.gallero.sap.Licence;
import io.gallero.sdk.GalleroSDK;
import io.gallero.sdk.MainThread;
import io.gallero.sdk.Pictures;
import io.gallero.sdk.R;
import io.gallero.sdk.barcode.BarcodeDetectorFrameHandlerTest;
import io.gallero.sdk.ui.view.mrz.configuration.MRZScannerConfigurationParams;

import java.io.Serializable;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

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
public class MRZScannerActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Camera info is registered through a helper of another test class; tearDown removes it again
    // with ShadowCamera.clearCameraInfo.
    BarcodeDetectorFrameHandlerTest.backCamera();
    Licence.setActive(true);
    // The permission is granted before start() builds the activity, so the activity finds it
    // already held and does not have to ask for it.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
  }

  @After
  public void tearDown() {
    Licence.setActive(false);
    ShadowCamera.clearCameraInfo();
  }


  /**
   * Builds the activity from its own newIntent with a 300 by 120 finder and runs it to resumed
   * with setup(). It then polls through MainThread.await, with a limit of 8, until the camera
   * view's private field named camera is set. Finally it lets the main looper run 400 ms of posted
   * work, so callbacks scheduled after opening have run before a test feeds frames.
   */
  private MRZScannerActivity start() throws Exception {
    // The beep stays on; Robolectric's media player has no data for it, so none is created.
    Map<String, Serializable> configuration = new HashMap<>();
    configuration.put(MRZScannerConfigurationParams.FINDER_WIDTH.getKey(), 300);
    configuration.put(MRZScannerConfigurationParams.FINDER_HEIGHT.getKey(), 120);
    MRZScannerActivity activity = Robolectric.buildActivity(MRZScannerActivity.class,
      MRZScannerActivity.newIntent(app, configuration)).setup().get();
    GalleroCameraView cameraView = activity.findViewById(R.id.galleroCameraView);
    // The field is read by name through reflection, so renaming camera in the view breaks this
    // wait without a compile error.
    MainThread.await(8, () -> ReflectionHelpers.getField(cameraView, "camera") != null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    return activity;
  }

  /** A camera frame, turned as the sensor sees it, of a white page with the picture in the middle. */
  private static byte[] frame(Bitmap picture) {
    // The page is built upright at 1440 x 1920 and is turned by -90 below, which gives a 1920 x
    // 1440 buffer. That matches the preview size the passport test sets. The picture is drawn at
    // twice its size and centred: a 500 x 100 picture becomes 1000 x 200 at left (1440 - 1000) / 2
    // = 220 and top (1920 - 200) / 2 = 860.
    Bitmap upright = Bitmap.createBitmap(1440, 1920, Bitmap.Config.ARGB_8888);
    upright.eraseColor(Color.WHITE);
    int width = picture.getWidth() * 2;
    int height = picture.getHeight() * 2;
    new Canvas(upright).drawBitmap(picture, null,
      new Rect((1440 - width) / 2, (1920 - height) / 2, (1440 + width) / 2, (1920 + height) / 2),
      new Paint(Paint.FILTER_BITMAP_FLAG));
    // The turned bitmap is encoded as NV21, the default preview byte format of the old camera API,
    // so the preview callback can read it like a real frame.
    return Pictures.nv21(Pictures.turned(upright, -90));
  }

  @Test
  public void aPassportInTheFinderEndsTheScreenWithItsFields() throws Exception {
    MRZScannerActivity activity = start();
    // The MRZ trained data file must be on disk with content before any frame is fed.
    assertTrue(new GalleroSDK(app).getSdkComponent().blobManger().getMRZTraineddataFile().length() > 0);
    Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.galleroCameraView), "camera");
    Camera.Parameters parameters = camera.getParameters();
    // The preview size must match the 1920 x 1440 buffer that frame() produces, or the callback
    // would read the bytes with the wrong stride.
    parameters.setPreviewSize(1920, 1440);
    camera.setParameters(parameters);

    // A frame without a passport must not end the screen. The wait runs until the MRZ view's
    // recognizing flag is false again, so the first frame has been fully handled before
    // isFinishing is checked.
    shadowOf(camera).invokePreviewCallback(frame(Pictures.resource("disability_certificate.png")));
    MainThread.await(8, () -> !(boolean) ReflectionHelpers.<java.util.concurrent.atomic.AtomicBoolean>getField(
      activity.findViewById(R.id.mrzCameraView), "recognizing").get());
    assertFalse(activity.isFinishing());

    // A passport frame must finish the activity with RESULT_OK and put the parsed fields in the
    // extractedFields extra.
    shadowOf(camera).invokePreviewCallback(frame(Pictures.resource("passport_mrz.png")));
    MainThread.await(8, activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    MRZRecognitionResult result = shadowOf(activity).getResultIntent().getParcelableExtra("extractedFields");
    assertEquals(MRZDocumentType.Passport, result.travelDocType);
    assertEquals("ERIKSSON", result.lastNameField().value);
    assertEquals("ANNA MARIA", result.firstNameField().value);
    assertEquals("L898902C3", result.personalNumberField().value);
    assertEquals("740812", result.dateOfBirthField().value);
    assertEquals("120415", result.dateOfExpiryField().value);
  }

  @Test
  public void theFlashShowsItsStateAndCancelEndsTheScreenCancelled() throws Exception {
    MRZScannerActivity activity = start();
    // Samples the colour at the centre of the flash icon. After the click and an idle looper it
    // must differ, which shows the icon follows the flash state.
    int flashOff = Pictures.centre(activity.findViewById(R.id.flash_icon));
    activity.findViewById(R.id.flashBtn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotEquals(flashOff, Pictures.centre(activity.findViewById(R.id.flash_icon)));

    // Cancel finishes the activity within performClick itself, with no looper idling, and sets
    // RESULT_CANCELED.
    activity.findViewById(R.id.cancelBtn).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }
}
