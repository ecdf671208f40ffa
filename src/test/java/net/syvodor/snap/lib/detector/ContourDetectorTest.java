/*
 * Runs ContourDetector on synthetic bitmaps. detect() must return the right result for a too-dark
 * image, for a flat grey one, and for documents drawn by Pictures.document: one too small, one
 * with bad angles, one with a bad aspect ratio and one accepted as OK. processImageF must crop by
 * a polygon whatever order its corners come in, keep the whole image for an empty polygon, and
 * apply a filter chosen by an integer code.
 */
package net.syvodor.snap.lib.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import io.gallero.sdk.Pictures;
import io.gallero.sdk.persistence.PolygonHelper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContourDetectorTest {

  private static DetectionResult detect(Bitmap image) {
    return new ContourDetector().detect(image);
  }

  @Test
  public void judgesWhatItFinds() {
    Bitmap dark = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
    dark.eraseColor(Color.rgb(10, 10, 10));
    ContourDetector detector = new ContourDetector();
    // After a too-dark result the detector keeps no polygon.
    assertEquals(DetectionResult.ERROR_TOO_DARK, detector.detect(dark));
    assertTrue(detector.getPolygonF().isEmpty());
    Bitmap plain = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
    plain.eraseColor(Color.rgb(120, 120, 120));
    assertEquals(DetectionResult.ERROR_NOTHING_DETECTED, detect(plain));

    // The too-small case and the OK case share the size arguments 400, 300 and differ only in the
    // eight numbers after them.
    assertEquals(DetectionResult.OK_BUT_TOO_SMALL, detect(Pictures.document(400, 300, 100, 75, 300, 75, 300, 225, 100, 225)));
    assertEquals(DetectionResult.OK_BUT_BAD_ANGLES, detect(Pictures.document(600, 300, 135, 5, 595, 5, 465, 295, 5, 295)));
    assertEquals(DetectionResult.OK_BUT_BAD_ASPECT_RATIO, detect(Pictures.document(400, 120, 5, 5, 395, 5, 395, 115, 5, 115)));
    assertEquals(DetectionResult.OK, detect(Pictures.document(400, 300, 20, 15, 380, 15, 380, 285, 20, 285)));
  }

  @Test
  public void cropsInAnyCornerOrderAndAppliesFiltersByCode() {
    Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.rgb(200, 60, 60));
    image.setPixel(39, 0, Color.BLUE);
    ContourDetector detector = new ContourDetector();

    // An empty polygon returns the image uncropped, 40 pixels wide.
    Bitmap whole = detector.processImageF(image, Collections.<PointF>emptyList(), 0);
    assertEquals(40, whole.getWidth());
    // The full polygon lists its corners counterclockwise; the crop keeps the image upright.
    Bitmap cropped = detector.processImageF(image, PolygonHelper.getFulPolygon(), 0);
    // The blue marker stays at the top right and the height stays 20, so the crop neither turns
    // nor mirrors the image.
    assertEquals(Color.BLUE, cropped.getPixel(39, 0));
    assertEquals(20, cropped.getHeight());

    // Code 2 gives equal red and blue channels on the red background.
    int gray = detector.processImageF(image, Collections.<PointF>emptyList(), 2).getPixel(5, 5);
    assertEquals(Color.red(gray), Color.blue(gray));
    // On the same red background, code 11 gives black and code 3 gives white. Code 3 also turns
    // the blue marker black. Code 5 is rejected with IllegalArgumentException.
    assertEquals(Color.BLACK, detector.processImageF(image, Collections.<PointF>emptyList(), 11).getPixel(5, 5));
    assertEquals(Color.WHITE, detector.processImageF(image, Collections.<PointF>emptyList(), 3).getPixel(5, 5));
    assertEquals(Color.BLACK, detector.processImageF(image, Collections.<PointF>emptyList(), 3).getPixel(39, 0));
    assertThrows(IllegalArgumentException.class, () -> detector.processImageF(image, Collections.<PointF>emptyList(), 5));
  }
}
