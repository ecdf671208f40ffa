/*
 * Robolectric tests of the barcode scanner screen, run end to end. Each test starts the activity
 * from a BarcodeScannerConfiguration, may feed one NV21 preview frame to the shadow camera, then
 * checks the views and the result the activity finishes with. The back camera and the active
 * licence are static state, so they are set before each test and cleared after it. Camera
 * permission is granted or denied in each test, and that decides whether the camera or the
 * permission view is shown.
 */
package io.gallero.sdk.ui.view.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import io.gallero.sap.Licence;
import io.gallero.sdk.Pictures;
import io.gallero.sdk.R;
import io.gallero.sdk.barcode.BarcodeDetectorFrameHandlerTest;
import io.gallero.sdk.barcode.entity.BarcodeFormat;
import io.gallero.sdk.barcode.entity.BarcodeScanningResult;
import io.gallero.sdk.ui.utils.CheckableFrameLayout;
import io.gallero.sdk.ui.view.barcode.configuration.BarcodeScannerConfiguration;

import java.time.Duration;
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

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Registers a back camera for the camera view to open; tearDown clears it with
    // clearCameraInfo.
    BarcodeDetectorFrameHandlerTest.backCamera();
    Licence.setActive(true);
  }

  @After
  public void tearDown() {
    // Licence state is static and would otherwise carry into later tests.
    Licence.setActive(false);
    ShadowCamera.clearCameraInfo();
  }

  private BarcodeScannerActivity start(BarcodeScannerConfiguration configuration) {
    // setup() drives the activity through create, start, resume and becoming visible.
    BarcodeScannerActivity activity = Robolectric.buildActivity(BarcodeScannerActivity.class,
      BarcodeScannerActivity.newIntent(app, configuration)).setup().get();
    // The detector is attached a moment after the camera opens.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    return activity;
  }

  @Test
  public void aScannedCodeEndsTheConfiguredScreenWithTheResult() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    BarcodeScannerConfiguration configuration = new BarcodeScannerConfiguration();
    configuration.setBarcodeFormatsFilter(new ArrayList<>(List.of(BarcodeFormat.QR_CODE)));
    configuration.setSuccessBeepEnabled(false);
    configuration.setFlashEnabled(true);
    configuration.setTopBarBackgroundColor(Color.BLUE);
    configuration.setFinderWidth(400);
    configuration.setFinderHeight(200);
    configuration.setFinderTextHint("Scan the ticket");
    configuration.setCancelButtonTitle("Close");
    // The configuration travels as a Parcelable.
    Parcel parcel = Parcel.obtain();
    // Writing to a Parcel and reading back checks that every option set above survives parcelling;
    // setDataPosition(0) rewinds so the read starts at the written object.
    parcel.writeParcelable(configuration, 0);
    parcel.setDataPosition(0);
    BarcodeScannerActivity activity = start(parcel.readParcelable(BarcodeScannerConfiguration.class.getClassLoader()));

    // Each option is read back from its view: titles, finder size in px, toolbar colour and the
    // flash toggle's starting state.
    assertEquals("Close", ((TextView) activity.findViewById(R.id.cancelBtn)).getText().toString());
    assertEquals("Scan the ticket", ((TextView) activity.findViewById(R.id.barcode_finder_description)).getText().toString());
    assertEquals(400, activity.findViewById(R.id.finder_overlay).getLayoutParams().width);
    assertEquals(200, activity.findViewById(R.id.finder_overlay).getLayoutParams().height);
    assertEquals(Color.BLUE, ((ColorDrawable) activity.findViewById(R.id.cameraTopToolbar).getBackground()).getColor());
    assertTrue(((CheckableFrameLayout) activity.findViewById(R.id.flashBtn)).isChecked());
    // A value sampled from the flash icon before the click; the test expects the click to change
    // it.
    int flashOn = Pictures.centre(activity.findViewById(R.id.flash_icon));
    activity.findViewById(R.id.flashBtn).performClick();
    // Idling the main looper runs the work posted by the click before the icon is sampled again.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotEquals(flashOn, Pictures.centre(activity.findViewById(R.id.flash_icon)));
    // With permission granted, the permission view stays hidden.
    assertEquals(View.GONE, activity.findViewById(R.id.cameraPermissionView).getVisibility());

    GalleroCameraView cameraView = activity.findViewById(R.id.galleroCameraView);
    // A 640x480 QR code frame in NV21 form, handed straight to the preview callback as if the
    // camera had delivered it.
    BarcodeDetectorFrameHandlerTest.camera(cameraView)
      .invokePreviewCallback(Pictures.nv21(Pictures.qrCode("https://gallero.example/ticket", 640, 480)));

    // One decoded frame is enough: the activity finishes with RESULT_OK and returns the code's
    // text and format under the scannedBarcode extra.
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    BarcodeScanningResult result = shadowOf(activity).getResultIntent().getParcelableExtra("scannedBarcode");
    assertEquals("https://gallero.example/ticket", result.getText());
    assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
  }

  @Test
  public void withTheBeepOnButNoPlayerAScannedCodeStillEndsTheScreen() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // Robolectric's media player has no data for the beep, so none is created.
    BarcodeScannerActivity activity = start(new BarcodeScannerConfiguration());
    // Only the result code is checked: without a player, the success path still sets RESULT_OK.
    BarcodeDetectorFrameHandlerTest.camera(activity.findViewById(R.id.galleroCameraView))
      .invokePreviewCallback(Pictures.nv21(Pictures.qrCode("beep", 640, 480)));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void cancelEndsTheScreenCancelled() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    BarcodeScannerActivity activity = start(new BarcodeScannerConfiguration());
    // Cancel finishes the activity with RESULT_CANCELED and no scan.
    activity.findViewById(R.id.cancelBtn).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  public void withoutCameraPermissionTheEnableCameraViewShows() {
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    // With a rationale to show, the screen shows its own enable-camera view instead of the camera.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
    BarcodeScannerActivity activity = start(new BarcodeScannerConfiguration());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraPermissionView).getVisibility());

    // The enable button opens this app's details settings screen; Robolectric records the intent
    // rather than starting it.
    activity.findViewById(R.id.enableCameraBtn).performClick();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
  }
}
