/*
 * Robolectric tests of the cropping screen. Before each test, a page is imported from a 400x300
 * picture whose document spans (40,30) to (360,270). Each test opens the activity with a
 * configuration map and waits until its polygon image view has a bitmap, a polygon and a width. It
 * then drives the screen with synthetic touch drags, rotation and done or cancel clicks, reading
 * private view state by reflection. The stored document image's size or modification time,
 * together with the result intent, shows what was saved.
 */
package io.gallero.sdk.ui.view.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import io.gallero.sap.Licence;
import io.gallero.sdk.GalleroSDK;
import io.gallero.sdk.MainThread;
import io.gallero.sdk.GalleroSDKInitializer;
import io.gallero.sdk.Pictures;
import io.gallero.sdk.R;
import io.gallero.sdk.persistence.DraftPagesRepository;
import io.gallero.sdk.persistence.Page;
import io.gallero.sdk.persistence.PageStorage;
import io.gallero.sdk.persistence.PageStorageProcessor;
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfigurationParams;

import java.io.File;
import java.io.Serializable;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.syvodor.snap.injection.SdkComponent;
import net.syvodor.snap.lib.detector.Line2D;
import net.syvodor.snap.ui.EditPolygonImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CroppingActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private PageStorage storage;
  private Page page;

  @Before
  public void importAPage() throws Exception {
    new GalleroSDKInitializer().initialize(app);
    Licence.setActive(true);
    SdkComponent sdk = new GalleroSDK(app).getSdkComponent();
    storage = sdk.providePageStorage();
    // Rotation 0 and scale 1, so the page polygon runs from (0.1, 0.1) to (0.9, 0.9) of the image.
    page = new DraftPagesRepository(new PageStorageProcessor(storage, sdk.providePageStorageSettings()))
      .addTakenPicture(Pictures.jpeg(Pictures.document(400, 300, 40, 30, 360, 30, 360, 270, 40, 270)), 0, 1f);
  }

  @After
  public void tearDown() {
    // Licence state is static and is reset after each test.
    Licence.setActive(false);
  }


  private CroppingActivity open(Map<String, Serializable> configuration) throws Exception {
    CroppingActivity activity = Robolectric.buildActivity(CroppingActivity.class,
      CroppingActivity.newIntent(app, page, configuration)).setup().get();
    EditPolygonImageView image = activity.findViewById(R.id.image);
    // The image and polygon arrive after setup, and the view must also be laid out, because drag
    // positions depend on its offsets.
    MainThread.await(5, () -> image.getDrawable() != null && !image.getPolygon().isEmpty() && image.getWidth() > 0);
    // A further 100 ms of main-looper time runs the work posted after loading.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return activity;
  }

  /** Drags by touch from the point (in image pixels) by the given distance. */
  private static void drag(EditPolygonImageView image, PointF from, float dx, float dy) {
    // offsetX and offsetY are private fields added to turn an image-pixel point into a view
    // coordinate.
    float x = from.x + (float) ReflectionHelpers.getField(image, "offsetX");
    float y = from.y + (float) ReflectionHelpers.getField(image, "offsetY");
    long time = SystemClock.uptimeMillis();
    // Down, then moves to half and to full distance, then up, 10 ms apart, all sharing one down
    // time so they form a single gesture.
    image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    image.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
    image.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    image.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
  }

  private static Rect size(File image) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the header is read, so width and height are filled in without allocating the bitmap.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(image.getPath(), options);
    return new Rect(0, 0, options.outWidth, options.outHeight);
  }

  @Test
  public void editsThePagePolygonAndRotationUntilDone() throws Exception {
    Map<String, Serializable> configuration = new HashMap<>();
    configuration.put(CroppingConfigurationParams.DONE_BUTTON_TITLE.getKey(), "Crop");
    configuration.put(CroppingConfigurationParams.POLYGON_LINE_WIDTH.getKey(), 6);
    CroppingActivity activity = open(configuration);
    EditPolygonImageView image = activity.findViewById(R.id.image);
    assertEquals("Crop", ((TextView) activity.findViewById(R.id.done)).getText().toString());
    List<PointF> shown = image.getPolygon();
    for (int i = 0; i < 4; i++) {
      // The view starts with the page's own polygon, corner by corner.
      assertEquals(page.getPolygon().get(i).x, shown.get(i).x, 0.01);
      assertEquals(page.getPolygon().get(i).y, shown.get(i).y, 0.01);
    }

    // The top-left corner, dragged to the right and down by a fifth of the image.
    List<PointF> corners = ReflectionHelpers.getField(image, "corners");
    PointF topLeft = new PointF(corners.get(0).x, corners.get(0).y);
    // corners holds the corners in image pixels; dividing corner 1's x by its normalized 0.9 gives
    // the displayed image width, and corner 3's y by 0.9 gives its height.
    float imageWidth = corners.get(1).x / page.getPolygon().get(1).x;
    float imageHeight = corners.get(3).y / page.getPolygon().get(3).y;
    // A fifth of each dimension moves the corner by 0.2 in normalized units, from (0.1, 0.1) to
    // about (0.3, 0.3).
    drag(image, topLeft, imageWidth / 5, imageHeight / 5);
    assertEquals(page.getPolygon().get(0).x + 0.2, image.getPolygon().get(0).x, 0.01);
    assertEquals(page.getPolygon().get(0).y + 0.2, image.getPolygon().get(0).y, 0.01);

    // Turned, the landscape image is scaled to fit the view's width.
    activity.findViewById(R.id.rotate).performClick();
    // One second of looper time lets the turn finish.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(90, image.getRotation(), 0);
    float portrait = Math.min(image.getWidth() / 400f, image.getHeight() / 300f);
    float landscape = Math.min(image.getWidth() / 300f, image.getHeight() / 400f);
    // Worked: in a 400x600 view, portrait = min(1, 2) = 1 and landscape = min(1.33, 1.5) = 1.33,
    // so scaleX is 1.33.
    assertEquals(landscape / portrait, image.getScaleX(), 0.01);
    // A polygon that arrives afterwards turns nothing further.
    IEditPolygonView.State state = ReflectionHelpers.getField(activity.findViewById(R.id.polygonView), "state");
    state.getPolygon().onNext(image.getPolygon());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Still 90, not 180.
    assertEquals(90, image.getRotation(), 0);

    // Before done, the document is landscape, about 320x240 from the detected corners.
    Rect before = size(storage.getDocumentImage(page.getPageId()));
    activity.findViewById(R.id.done).performClick();
    MainThread.await(5, activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The edited page comes back under PAGE_EXTRA with the same id, and its document image is read
    // again from the same storage.
    Page edited = shadowOf(activity).getResultIntent().getParcelableExtra(CroppingActivity.PAGE_EXTRA);
    assertEquals(page.getPageId(), edited.getPageId());
    // The crop, narrower and lower than the document was, now stands upright.
    Rect after = size(storage.getDocumentImage(page.getPageId()));
    assertTrue(before.width() > before.height());
    // Worked: the dragged crop spans 0.3 to 0.9 of 400 by 0.3 to 0.9 of 300, about 240x180;
    // turned, it stands about 180x240, smaller than the 240 and 320 it is compared against.
    assertTrue(after.width() < before.height() && after.height() < before.width());
    assertTrue(after.width() < after.height());
  }

  @Test
  public void turnedCounterClockwiseANewImageIsScaledToFit() throws Exception {
    CroppingActivity activity = open(new HashMap<>());
    EditPolygonImageView image = activity.findViewById(R.id.image);
    // The view is turned a quarter counterclockwise first and then given a 100x200 bitmap, so the
    // new image must be scaled for the turned state.
    image.rotateCounterClockwise();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    image.setImageBitmap(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
    shadowOf(Looper.getMainLooper()).idle();
    float portrait = Math.min(image.getWidth() / 100f, image.getHeight() / 200f);
    float landscape = Math.min(image.getWidth() / 200f, image.getHeight() / 100f);
    // For example, in a 400x600 view min(4, 3) = 3 and min(2, 6) = 2, so scaleX is 2/3.
    assertEquals(landscape / portrait, image.getScaleX(), 0.01);
  }

  @Test
  public void cancelLeavesThePageUnchanged() throws Exception {
    File document = storage.getDocumentImage(page.getPageId());
    // Taken before opening; cancel must not rewrite the document file.
    long modified = document.lastModified();
    CroppingActivity activity = open(new HashMap<>());
    activity.findViewById(R.id.cancel).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertEquals(modified, document.lastModified());
  }

  @Test
  public void aDraggedEdgeSnapsToANearbyLine() throws Exception {
    CroppingActivity activity = open(new HashMap<>());
    EditPolygonImageView image = activity.findViewById(R.id.image);
    // One horizontal line across the middle, in normalized coordinates, and no vertical lines.
    List<Line2D> horizontal = List.of(new Line2D(new PointF(0, 0.5f), new PointF(1, 0.5f)));
    image.setLines(horizontal, List.of());
    shadowOf(Looper.getMainLooper()).idle();
    List<PointF> corners = ReflectionHelpers.getField(image, "corners");
    float imageHeight = corners.get(3).y / page.getPolygon().get(3).y;
    // The midpoint of the top edge in image pixels, so dragging it moves the whole top edge.
    PointF top = new PointF((corners.get(0).x + corners.get(1).x) / 2, corners.get(0).y);

    // Dragged to a few pixels short of the line, the top edge lies on it.
    drag(image, top, 0, imageHeight * 0.5f - corners.get(0).y - 4);
    assertEquals(0.5, image.getPolygon().get(0).y, 0.001);
    assertEquals(0.5, image.getPolygon().get(1).y, 0.001);
  }
}
