/*
 * Robolectric tests of importing a camera picture into page storage through DraftPagesRepository.
 * The first test builds a synthetic JPEG of a document and imports it with a rotation and a scale.
 * It then checks the size of each stored image, the detection status and the normalized polygon.
 * The second test puts a plain file where the pages folder goes and expects the save use case to
 * report an IOException. Each test initializes the SDK on the Robolectric application and then
 * takes storage and settings from its component.
 */
package io.gallero.sdk.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import io.gallero.sdk.GalleroSDK;
import io.gallero.sdk.GalleroSDKInitializer;
import io.gallero.sdk.Pictures;
import io.gallero.sdk.ui.view.interactor.SaveTakenPictureUseCase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.syvodor.snap.injection.SdkComponent;
import net.syvodor.snap.lib.detector.DetectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraftPagesRepositoryTest {

  @Test
  public void importsATakenPictureRotatedAndScaledWithItsDocument() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    new GalleroSDKInitializer().usePageStorageSettings(new PageStorageSettings.Builder().build()).initialize(app);
    SdkComponent component = new GalleroSDK(app).getSdkComponent();
    PageStorage storage = component.providePageStorage();
    // A 400x300 picture whose document corners run clockwise from top left: (20,15), (380,15),
    // (380,285), (20,285).
    byte[] picture = Pictures.jpeg(Pictures.document(400, 300, 20, 15, 380, 15, 380, 285, 20, 285));

    // Rotation 90 and scale 0.5 turn the 400x300 picture into 300x400 and halve it to 150x200, the
    // size the original image is checked against next.
    Page page = new DraftPagesRepository(new PageStorageProcessor(storage, component.providePageStorageSettings()))
      .addTakenPicture(picture, 90, 0.5f);

    assertEquals(DetectionResult.OK, page.getDetectionStatus());
    assertSize(150, 200, storage.getOriginalImage(page.getPageId()), 0);
    assertSize(450, 600, storage.getOriginalImagePreview(page.getPageId()), 0);
    // The document, 360x270 in the picture, turned and halved.
    assertSize(135, 180, storage.getDocumentImage(page.getPageId()), 3);
    // No filter is chosen, so the test expects the filtered and unfiltered document files to be
    // byte-identical.
    assertArrayEquals(Files.readAllBytes(storage.getDocumentImage(page.getPageId()).toPath()),
      Files.readAllBytes(storage.getUnfilteredDocumentImage(page.getPageId()).toPath()));
    // The document preview is held to the same 450x600 as the original preview, with 10 px of
    // slack.
    assertSize(450, 600, storage.getDocumentImagePreview(page.getPageId()), 10);
    // For the unfiltered preview, only its existence is checked.
    assertEquals(true, storage.getUnfilteredDocumentImagePreview(page.getPageId()).exists());
    // Turned clockwise, the picture's top-left corner of the document is now at the top right.
    List<PointF> polygon = page.getPolygon();
    // Worked: a clockwise turn maps (x, y) to (300 - y, x), so (20,285) lands at (15,20), which is
    // (0.05, 0.05), and (380,15) lands at (285,380), which is (0.95, 0.95); scaling leaves
    // normalized values unchanged.
    assertEquals(0.05, polygon.get(0).x, 0.03);
    assertEquals(0.05, polygon.get(0).y, 0.03);
    assertEquals(0.95, polygon.get(2).x, 0.03);
    assertEquals(0.95, polygon.get(2).y, 0.03);
  }

  @Test
  public void aPictureThatCannotBeStoredFailsItsSave() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    new GalleroSDKInitializer().initialize(app);
    SdkComponent component = new GalleroSDK(app).getSdkComponent();
    PageStorage storage = component.providePageStorage();
    // A file stands where the pages' folder belongs.
    File pages = storage.getPageDir("page").getParentFile();
    // The parent must exist before createNewFile, which does not create missing directories.
    pages.getParentFile().mkdirs();
    // This leaves a plain file at the path the page folders go under, so writing a page there
    // fails.
    pages.createNewFile();

    // Rotation 0 and scale 1; the use case's reactive result goes to a test observer, and the
    // storage failure must arrive as an IOException error.
    new SaveTakenPictureUseCase(new DraftPagesRepository(new PageStorageProcessor(storage, component.providePageStorageSettings())))
      .saveTakenPicture(Pictures.jpeg(Pictures.document(400, 300, 20, 15, 380, 15, 380, 285, 20, 285)), 0, 1f)
      .test().assertError(IOException.class);
  }

  /**
   * Decodes the file and compares each dimension within tolerance pixels; if BitmapFactory cannot
   * decode the file it returns null, and this fails with a NullPointerException.
   */
  static void assertSize(int width, int height, File file, int tolerance) {
    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
    assertEquals(width, bitmap.getWidth(), tolerance);
    assertEquals(height, bitmap.getHeight(), tolerance);
  }
}
