/*
 * Robolectric test that copies a bundled OCR model into the SDK's OCR data directory as
 * eng.traineddata and builds the certificate recognizer on that directory. It then checks that the
 * same three labelled dates are read from one picture passed as a Bitmap, as JPEG, as BGR bytes
 * and as an NV21 frame. It also checks that an image without those labels yields no dates.
 */
package io.gallero.dcscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import io.gallero.dcscanner.model.DateRecord;
import io.gallero.dcscanner.model.DateRecordType;
import io.gallero.dcscanner.model.DisabilityCertificateRecognizerResultInfo;
import io.gallero.sdk.Pictures;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import net.syvodor.snap.persistence.BlobStoreStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisabilityCertificateRecognizerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void readsTheDatesByTheirLabels() throws Exception {
    // English OCR data where the SDK keeps it (Tesseract's English model, shipped as the MRZ model).
    File tessdata = new BlobStoreStrategy(app).getOCRDataDirectory();
    tessdata.mkdirs();
    try (InputStream model = app.getAssets().open("ocrb.traineddata")) {
      // Files.copy with no options throws if eng.traineddata already exists in the directory.
      Files.copy(model, new File(tessdata, "eng.traineddata").toPath());
    }
    DisabilityCertificateRecognizer recognizer = new DisabilityCertificateRecognizer(tessdata.getPath());
    Bitmap certificate = Pictures.resource("disability_certificate.png");
    int width = certificate.getWidth();
    int height = certificate.getHeight();

    assertDates(recognizer.recognizeDCBitmap(certificate, 0));
    assertDates(recognizer.recognizeDCJPEG(Pictures.jpeg(certificate), width, height, 0));
    // The BGR case passes the picture turned 180 degrees with rotation 180. The NV21 case passes
    // it turned left, with width and height swapped and rotation 90. In each case the rotation
    // passed is expected to undo the turn before reading.
    assertDates(recognizer.recognizeDCBGR(Pictures.bgr(Pictures.turned(certificate, 180)), width, height, 180));
    assertDates(recognizer.recognizeDC(Pictures.nv21(Pictures.turned(certificate, -90)), height, width, 90));

    // An image from the MRZ tests carries none of the certificate's labels, so it must fail and
    // give no dates.
    DisabilityCertificateRecognizerResultInfo nothing = recognizer.recognizeDCBitmap(Pictures.resource("td1_mrz.png"), 0);
    assertFalse(nothing.recognitionSuccessful);
    assertTrue(nothing.dates.isEmpty());
  }

  private static void assertDates(DisabilityCertificateRecognizerResultInfo result) {
    assertTrue(result.recognitionSuccessful);
    // Each successful read must give no checkboxes and exactly three dates, in the order since,
    // until, diagnosed on.
    assertTrue(result.checkboxes.isEmpty());
    assertEquals(3, result.dates.size());
    assertDate("03.02.2025", DateRecordType.DateRecordIncapableOfWorkSince, result.dates.get(0));
    assertDate("14.02.2025", DateRecordType.DateRecordIncapableOfWorkUntil, result.dates.get(1));
    assertDate("01.02.2025", DateRecordType.DateRecordDiagnosedOn, result.dates.get(2));
  }

  private static void assertDate(String date, DateRecordType type, DateRecord record) {
    assertEquals(date, record.dateString);
    assertEquals(type, record.type);
    // Validation confidence must be exactly 1.0 (delta 0), while recognition confidence only has
    // to exceed 0.5.
    assertEquals(1.0, record.validationConfidenceValue, 0);
    assertTrue(record.recognitionConfidenceValue > 0.5);
  }
}
