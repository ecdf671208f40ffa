/*
 * Robolectric test of the page editing steps, applied one after another to the same stored page:
 * document detection, a grayscale filter, a binarized filtered preview, a rotation and a crop with
 * rotation. Each step passes the Page it returns to the next step. After each step the images are
 * read back from PageStorage to check their sizes, pixels and any files left behind. Before each
 * test, a 400x300 picture with document corners (30,20) to (370,280) is imported and stored as
 * PNG.
 */
package io.gallero.sdk.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;

import io.gallero.sdk.GalleroSDK;
import io.gallero.sdk.GalleroSDKInitializer;
import io.gallero.sdk.Pictures;
import io.gallero.sdk.persistence.CameraImageFormat;
import io.gallero.sdk.persistence.DraftPagesRepository;
import io.gallero.sdk.persistence.Page;
import io.gallero.sdk.persistence.PageStorage;
import io.gallero.sdk.persistence.PageStorageProcessor;
import io.gallero.sdk.persistence.PageStorageSettings;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import net.syvodor.snap.injection.SdkComponent;
import net.syvodor.snap.lib.detector.DetectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageProcessorTest {
  /**
   * Storage, processor and page are set in importPage before each test.
   */
  private PageStorage storage;
  private PageProcessor processor;
  private Page page;

  @Before
  public void importPage() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    new GalleroSDKInitializer().usePageStorageSettings(
      new PageStorageSettings.Builder().imageFormat(CameraImageFormat.PNG).build()).initialize(app);
    SdkComponent component = new GalleroSDK(app).getSdkComponent();
    storage = component.providePageStorage();
    // The generated factory takes providers; method references on the component serve as them, and
    // get() builds one processor.
    processor = PageProcessor_Factory.create(component::provideContext, component::providePageFileStorage).get();
    byte[] picture = Pictures.jpeg(Pictures.document(400, 300, 30, 20, 370, 20, 370, 280, 30, 280));
    page = new DraftPagesRepository(new PageStorageProcessor(storage, component.providePageStorageSettings()))
      .addTakenPicture(picture, 0, 1f);
  }

  private Bitmap image(File file) {
    return BitmapFactory.decodeFile(file.getPath());
  }

  @Test
  public void editsAPage() throws Exception {
    // A copy of the page with no polygon and a failed status, so the OK result and corners must
    // come from detection itself.
    Page detected = processor.detectDocument(new Page(page.getPageId(), Collections.emptyList(),
      DetectionResult.ERROR_NOTHING_DETECTED, ImageFilterType.NONE));
    assertEquals(DetectionResult.OK, detected.getDetectionStatus());
    // Worked: corner 0's x is 30/400 = 0.075; corner 2's y is 280/300 ≈ 0.933, within 0.01 of
    // 0.936.
    assertEquals(0.075, detected.getPolygon().get(0).x, 0.01);
    assertEquals(0.936, detected.getPolygon().get(2).y, 0.01);
    // The document crop is 370 - 30 = 340 px wide.
    assertEquals(340, image(storage.getDocumentImage(page.getPageId())).getWidth(), 3);

    Page gray = processor.applyFilter(detected, ImageFilterType.GRAYSCALE);
    assertEquals(ImageFilterType.GRAYSCALE, gray.getFilter());
    // A pixel inside the document; after grayscale its red, green and blue values must be equal.
    int pixel = image(storage.getDocumentImage(page.getPageId())).getPixel(160, 120);
    assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));

    // The preview comes back as a bitmap and is also saved in the page folder under a name that
    // carries the filter.
    Bitmap preview = processor.generateFilteredPreview(gray, ImageFilterType.BINARIZED);
    assertEquals(Color.WHITE, preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
    File filteredPreview = new File(storage.getPageDir(page.getPageId()), "filtered_preview_binarized");
    assertTrue(filteredPreview.exists());

    // One rotation step deletes the stored filtered preview and turns the original image to
    // 300x400.
    Page rotated = processor.rotate(gray, 1);
    assertFalse(filteredPreview.exists());
    Bitmap original = image(storage.getOriginalImage(page.getPageId()));
    assertEquals(300, original.getWidth());
    assertEquals(400, original.getHeight());
    // The document turns with it and is now 280 - 20 = 260 px wide.
    assertEquals(260, image(storage.getDocumentImage(page.getPageId())).getWidth(), 3);
    // Turned counterclockwise, the top-left corner (0.075, 0.067) moves to the bottom left.
    assertEquals(0.067, rotated.getPolygon().get(0).x, 0.01);
    // Worked: a counterclockwise turn maps (x, y) to (y, 1 - x), so (0.075, 0.067) becomes (0.067,
    // 0.925).
    assertEquals(0.925, rotated.getPolygon().get(0).y, 0.01);

    // Cropping the top half of the turned 300x400 image gives 300x200, and one more
    // counterclockwise step turns that into 200x300.
    Page cropped = processor.cropAndRotate(rotated, 1, Arrays.asList(
      new PointF(0, 0), new PointF(1, 0), new PointF(1, 0.5f), new PointF(0, 0.5f)));
    Bitmap document = image(storage.getDocumentImage(page.getPageId()));
    assertEquals(200, document.getWidth(), 1);
    assertEquals(300, document.getHeight(), 1);
    // Corner 0 at (0, 0) maps through (y, 1 - x) to (0, 1).
    assertEquals(0.0, cropped.getPolygon().get(0).x, 0.001);
    assertEquals(1.0, cropped.getPolygon().get(0).y, 0.001);
  }
}
