/*
 * Robolectric tests for GalleroSDKInitializer. The first test sets logging, page storage settings
 * and the barcode detector type through the builder chain. It then checks the installed logger,
 * the licence warning in the log, and the file format and preview size of a stored page. The
 * second test checks that a stored key leaves the licence inactive while initialization still
 * completes.
 */
package io.gallero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.gallero.sdk.barcode.GalleroBarcodeDetector;
import io.gallero.sdk.persistence.CameraImageFormat;
import io.gallero.sdk.persistence.DraftPagesRepository;
import io.gallero.sdk.persistence.Page;
import io.gallero.sdk.persistence.PageStorageProcessor;
import io.gallero.sdk.persistence.PageStorageSettings;

import java.io.File;
import java.nio.file.Files;

import net.syvodor.snap.b.c;
import net.syvodor.snap.injection.SdkComponent;
import net.syvodor.snap.injection.Injection;
import net.syvodor.snap.license.LicenseManager;
import net.syvodor.snap.util.log.DebugLog;
import net.syvodor.snap.util.log.LoggerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GalleroSDKInitializerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void initializesWithTheChosenLoggerAndPageStorageSettings() throws Exception {
    new GalleroSDKInitializer()
      .license(app, "SOME-KEY")
      .withLogging(true)
      .usePageStorageSettings(new PageStorageSettings.Builder()
        .imageFormat(CameraImageFormat.PNG).imageQuality(150).previewTargetMax(50).build())
      .useBarcodeDetector(GalleroBarcodeDetector.BarcodeDetectorType.GoogleVision)
      .initialize(app);

    assertTrue(GalleroSDKInitializer.isInitialized());
    assertTrue(LoggerProvider.getLogger() instanceof DebugLog);
    assertEquals("GalleroSDK license is not valid or expired.",
      ShadowLog.getLogsForTag("GalleroSDKInitializer").get(0).msg);
    assertSame(GalleroBarcodeDetector.BarcodeDetectorType.GoogleVision, Injection.barcodeDetectorType);

    SdkComponent component = new GalleroSDK(app).getSdkComponent();
    // The quality of 150 given to the builder comes back as 100.
    assertEquals(100, component.providePageStorageSettings().getImageQuality());
    // A 200x100 dark picture with a light quadrilateral is encoded as JPEG and stored as a taken
    // picture.
    Page page = new DraftPagesRepository(new PageStorageProcessor(component.providePageStorage(),
      component.providePageStorageSettings()))
      .addTakenPicture(Pictures.jpeg(Pictures.document(200, 100, 20, 10, 180, 10, 180, 90, 20, 90)), 0, 1f);

    byte[] original = Files.readAllBytes(component.providePageStorage().getOriginalImage(page.getPageId()).toPath());
    // The second byte of a PNG file's signature is 'P', so this confirms the original was stored
    // as PNG even though the input was JPEG.
    assertEquals('P', original[1]);
    File preview = component.providePageStorage().getOriginalImagePreview(page.getPageId());
    Bitmap previewBitmap = BitmapFactory.decodeFile(preview.getPath());
    // With previewTargetMax 50, the 200x100 picture gives a 50x25 preview: the longer side becomes
    // 50 and the aspect ratio is kept.
    assertEquals(50, previewBitmap.getWidth());
    assertEquals(25, previewBitmap.getHeight());
    // Puts the page storage settings back to the builder's defaults once the checks have run.
    new GalleroSDKInitializer().usePageStorageSettings(new PageStorageSettings.Builder().build());
  }

  @Test
  public void aStoredKeyDoesNotActivateTheLicence() {
    new GalleroSDKInitializer().license(app, "GALLERO-0000-0000").withLogging(false).initialize(app);
    assertFalse(c.a().isLicenseActive());
    assertFalse(LicenseManager.getInstance().isLicenseActive());
    assertTrue(GalleroSDKInitializer.isInitialized());
  }
}
