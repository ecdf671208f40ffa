/*
 * Robolectric tests of the document scanner screen. Each test configures it through a map of
 * parameter keys to Serializable values and starts it with an active licence, a back camera and
 * camera permission. The shutter, auto-snapping, the multi-page counter, the toggles and the
 * permission flow are driven through views or the shadow camera. The snapped pages in the result
 * intent are checked afterwards. Pictures taken with the shutter are a fixed 480x640 document JPEG
 * set in setUp, while auto-snapping is fed raw NV21 preview frames.
 */
package io.gallero.sdk.ui.view.camera;

import static io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams.AUTO_SNAPPING_ENABLED;
import static io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams.AUTO_SNAPPING_SENSITIVITY;
import static io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams.CANCEL_BUTTON_TITLE;
import static io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams.MULTI_PAGE_ENABLED;
import static io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams.PAGE_COUNTER_BUTTON_TITLE;
import static io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams.TEXT_HINT_NOTHING_DETECTED;
import static io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams.TOP_BAR_BUTTONS_ACTIVE_COLOR;
import static io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams.TOP_BAR_BUTTONS_INACTIVE_COLOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.gallero.sap.Licence;
import io.gallero.sdk.GalleroSDK;
import io.gallero.sdk.MainThread;
import io.gallero.sdk.Pictures;
import io.gallero.sdk.R;
import io.gallero.sdk.ShadowCameraPicture;
import io.gallero.sdk.barcode.BarcodeDetectorFrameHandlerTest;
import io.gallero.sdk.persistence.Page;
import io.gallero.sdk.ui.utils.CheckableFrameLayout;

import java.io.Serializable;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.syvodor.snap.camera.GalleroCameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DocumentScannerActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // A back camera for the camera view to open; tearDown clears it.
    BarcodeDetectorFrameHandlerTest.backCamera();
    Licence.setActive(true);
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // A static field, so in every test the shutter yields this 480x640 portrait picture, with its
    // document inset 40 px at the sides and 60 px at top and bottom.
    ShadowCameraPicture.picture = Pictures.jpeg(Pictures.document(480, 640, 40, 60, 440, 60, 440, 580, 40, 580));
  }

  @After
  public void tearDown() {
    Licence.setActive(false);
    ShadowCamera.clearCameraInfo();
  }


  /**
   * Builds and fully sets up the activity, then advances the main looper 400 ms for work posted
   * after the camera opens.
   */
  private DocumentScannerActivity start(Map<String, Serializable> configuration) {
    DocumentScannerActivity activity = Robolectric.buildActivity(DocumentScannerActivity.class,
      DocumentScannerActivity.newIntent(app, configuration)).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    return activity;
  }

  /**
   * The camera view keeps its open camera in a private field, read here by reflection; it is null
   * while permission is denied, as a later test checks.
   */
  private static Camera camera(Activity activity) {
    return ReflectionHelpers.getField(activity.findViewById(R.id.galleroCameraView), "camera");
  }

  /**
   * Pages the activity returned, read from the result intent it set when finishing.
   */
  private static List<Page> snappedPages(Activity activity) {
    return shadowOf(activity).getResultIntent().getParcelableArrayListExtra(DocumentScannerActivity.SNAPPED_PAGES_EXTRA);
  }

  @Test
  public void theFirstPictureEndsSinglePageSnapping() throws Exception {
    Map<String, Serializable> configuration = new HashMap<>();
    // With auto-snapping off, only the shutter takes a picture.
    configuration.put(AUTO_SNAPPING_ENABLED.getKey(), false);
    DocumentScannerActivity activity = start(configuration);

    activity.findViewById(R.id.shutterBtn).performClick();
    // Waits, with a limit of 5, until taking and storing the picture has finished the activity.
    MainThread.await(5, activity::isFinishing);

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Page page = snappedPages(activity).get(0);
    // The page's original image has been written to storage, and its polygon has four corners.
    assertTrue(new GalleroSDK(app).getSdkComponent().providePageStorage().getOriginalImage(page.getPageId()).exists());
    assertEquals(4, page.getPolygon().size());
  }

  @Test
  public void multiPageSnappingCountsThePagesUntilSaved() throws Exception {
    Map<String, Serializable> configuration = new HashMap<>();
    configuration.put(AUTO_SNAPPING_ENABLED.getKey(), false);
    configuration.put(MULTI_PAGE_ENABLED.getKey(), true);
    // The counter shows the page count followed by this title, such as "2 scans".
    configuration.put(PAGE_COUNTER_BUTTON_TITLE.getKey(), "scans");
    configuration.put(CANCEL_BUTTON_TITLE.getKey(), "Close");
    DocumentScannerActivity activity = start(configuration);
    TextView saveButton = activity.findViewById(R.id.saveBtn);
    assertEquals("Close", ((TextView) activity.findViewById(R.id.cancelBtn)).getText().toString());
    // The save button stays hidden until a page is taken.
    assertEquals(View.GONE, saveButton.getVisibility());

    activity.findViewById(R.id.shutterBtn).performClick();
    MainThread.await(5, () -> saveButton.getText().toString().equals("1 scans"));
    activity.findViewById(R.id.shutterBtn).performClick();
    MainThread.await(5, () -> saveButton.getText().toString().equals("2 scans"));
    // After two snaps in multi-page mode the screen stays open, and only the save button finishes
    // it with both pages.
    assertFalse(activity.isFinishing());
    assertEquals(View.VISIBLE, saveButton.getVisibility());

    saveButton.performClick();
    assertTrue(activity.isFinishing());
    assertEquals(2, snappedPages(activity).size());
  }

  @Test
  public void autoSnappingTakesTheDocumentOnceTheHintsAreGood() throws Exception {
    Map<String, Serializable> configuration = new HashMap<>();
    // Sensitivity 1f, with a custom hint for frames where nothing is detected.
    configuration.put(AUTO_SNAPPING_SENSITIVITY.getKey(), 1f);
    configuration.put(TEXT_HINT_NOTHING_DETECTED.getKey(), "Nothing here");
    // A 360x640 dp screen at xhdpi (2x), so 720x1280 px, fixes the view sizes the outline check
    // works with.
    RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
    DocumentScannerActivity activity = start(configuration);
    // The controller joins a second after auto-snapping is on.
    Thread.sleep(1100);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowCamera camera = shadowOf(camera(activity));
    TextView hint = activity.findViewById(R.id.hint);

    // 640 * 480 * 3 / 2 = 460800 bytes is one 640x480 NV21 frame: a full luma plane plus half as
    // many chroma bytes; all zero, it reads as too dark.
    camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.hint_too_dark), hint.getText().toString());
    assertEquals(View.VISIBLE, hint.getVisibility());
    byte[] grey = new byte[640 * 480 * 3 / 2];
    java.util.Arrays.fill(grey, (byte) 128);
    // A uniform mid-grey frame (128) is bright enough but holds no document, so the configured
    // nothing-detected hint shows and nothing is taken.
    camera.invokePreviewCallback(grey);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Nothing here", hint.getText().toString());
    assertFalse(activity.isFinishing());

    // The sensor's frame is the upright document turned left.
    Bitmap document = Pictures.document(480, 640, 20, 30, 460, 30, 460, 610, 20, 610);
    // Turned by -90 degrees, the 480x640 document becomes a 640x480 frame the size of those above,
    // and detecting it triggers an automatic snap.
    camera.invokePreviewCallback(Pictures.nv21(Pictures.turned(document, -90)));
    MainThread.await(5, activity::isFinishing);
    assertEquals(1, snappedPages(activity).size());

    // The outline lies on the sheet as the preview shows it: its left edge at x = 20 of 480.
    View preview = ((ViewGroup) activity.findViewById(R.id.galleroCameraView)).getChildAt(0);
    View polygon = activity.findViewById(R.id.polygonView);
    // The polygon view is drawn into a bitmap the size of the preview, shifted by the offset
    // between the two views so that both share coordinates.
    Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(shown);
    canvas.translate(polygon.getLeft() - preview.getLeft(), polygon.getTop() - preview.getTop());
    polygon.draw(canvas);
    // Scans right along the middle row for the first non-transparent pixel, which is the outline's
    // left edge; if the row held none, getPixel would throw once edge reached the width.
    int edge = 0;
    while (Color.alpha(shown.getPixel(edge, preview.getHeight() / 2)) == 0) {
      edge++;
    }
    // The edge is expected at 20/480 of the preview width, for example 30 px for a 720 px preview,
    // within 8 px.
    assertEquals(preview.getWidth() * 20 / 480, edge, 8);
  }

  @Test
  public void theTogglesChangeTheCameraAndTheButtons() {
    Map<String, Serializable> configuration = new HashMap<>();
    // Active and inactive colours are both yellow, so a toggle can only look different through its
    // icon.
    configuration.put(TOP_BAR_BUTTONS_ACTIVE_COLOR.getKey(), Color.YELLOW);
    configuration.put(TOP_BAR_BUTTONS_INACTIVE_COLOR.getKey(), Color.YELLOW);
    DocumentScannerActivity activity = start(configuration);
    Camera camera = camera(activity);
    Camera.Parameters parameters = camera.getParameters();
    // The camera is made to report torch among its flash modes, so switching flash on can select
    // FLASH_MODE_TORCH.
    parameters.set("flash-mode-values", "off,torch");
    camera.setParameters(parameters);
    CheckableFrameLayout flash = activity.findViewById(R.id.flashBtn);
    CheckableFrameLayout autoSnap = activity.findViewById(R.id.autoSnapBtn);
    // Auto-snapping starts on, with the polygon outline showing.
    assertTrue(autoSnap.isChecked());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.polygonView).getVisibility());
    int[] icons = {R.id.flash_icon, R.id.automatic_icon, R.id.multi_page_icon};
    int[] shown = new int[icons.length];
    for (int i = 0; i < icons.length; i++) {
      // Each icon's look before any toggle, to compare with its look after the clicks.
      shown[i] = Pictures.centre(activity.findViewById(icons[i]));
    }

    flash.performClick();
    autoSnap.performClick();
    activity.findViewById(R.id.multiPageBtn).performClick();
    // Runs the work the three clicks posted before the icons are sampled again.
    shadowOf(Looper.getMainLooper()).idle();
    // Each toggle looks different once switched, even in one colour for both states.
    for (int i = 0; i < icons.length; i++) {
      assertNotEquals(shown[i], Pictures.centre(activity.findViewById(icons[i])));
    }

    assertTrue(flash.isChecked());
    // Flash on puts the camera in torch mode; auto-snap off hides the polygon outline.
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    assertFalse(autoSnap.isChecked());
    assertEquals(View.GONE, activity.findViewById(R.id.polygonView).getVisibility());

    activity.findViewById(R.id.cancelBtn).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  public void withoutPermissionTheScreenAsksForItAndOpensTheCameraOnceGranted() {
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    DocumentScannerActivity activity = start(new HashMap<>());
    GalleroCameraView cameraView = activity.findViewById(R.id.galleroCameraView);
    // Without permission no camera is opened, and the fragment requests permission with its own
    // request code, which Robolectric records as an activity started for result.
    assertNull(ReflectionHelpers.getField(cameraView, "camera"));
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
    assertEquals(CameraFragment.Companion.getPERMISSIONS_REQUEST_CAMERA(), request.requestCode);

    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // Permission is granted and the result goes straight to the fragment found by its tag; 0 in
    // grantResults is PackageManager.PERMISSION_GRANTED.
    activity.getFragmentManager().findFragmentByTag(CameraFragment.TAG).onRequestPermissionsResult(
      CameraFragment.Companion.getPERMISSIONS_REQUEST_CAMERA(), new String[] {Manifest.permission.CAMERA}, new int[] {0});
    shadowOf(Looper.getMainLooper()).idle();
    // Once the main looper runs, the camera view has opened a camera.
    assertTrue(camera(activity) != null);
  }
}
