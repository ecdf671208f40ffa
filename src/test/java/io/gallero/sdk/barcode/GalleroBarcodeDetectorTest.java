/*
 * Robolectric tests for GalleroBarcodeDetector, run once for each detector type. Codes drawn by
 * ZXing are set inside a white margin in an NV21 luminance frame, optionally turned the way a
 * camera delivers them. They are then decoded with and without a finder area, under a format
 * filter, with scanning disabled and with the licence off.
 */
package io.gallero.sdk.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import io.gallero.sap.Licence;
import io.gallero.sdk.GalleroSDK;
import io.gallero.sdk.GalleroSDKInitializer;
import io.gallero.sdk.barcode.entity.BarcodeFormat;
import io.gallero.sdk.barcode.entity.BarcodeScanningResult;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleroBarcodeDetectorTest {
  private static final int MARGIN = 40;
  private final Application app = RuntimeEnvironment.getApplication();

  /** An upright barcode as the camera delivers it: turned back by the frame orientation (0 or 90). */
  static byte[] frame(BitMatrix code, int orientation) {
    // uw and uh are the upright size including the margin, and orientation 90 swaps them for the
    // frame. A 300x100 code gives a 380x180 upright image and a 180x380 frame.
    int uw = code.getWidth() + 2 * MARGIN, uh = code.getHeight() + 2 * MARGIN;
    int w = orientation == 0 ? uw : uh, h = orientation == 0 ? uh : uw;
    byte[] nv21 = new byte[w * h * 3 / 2];
    // Filling with 128 leaves the chroma plane neutral; the loop below overwrites only the first
    // w*h luminance bytes.
    java.util.Arrays.fill(nv21, (byte) 128);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // For orientation 90, frame pixel (x, y) shows upright pixel (h - 1 - y, x). In a 180x380
        // frame, (0, 0) shows upright (379, 0), the top-right corner, so the frame is the upright
        // image turned left.
        int ux = orientation == 0 ? x : h - 1 - y, uy = orientation == 0 ? y : x;
        boolean black = ux >= MARGIN && uy >= MARGIN && ux < uw - MARGIN && uy < uh - MARGIN
          && code.get(ux - MARGIN, uy - MARGIN);
        nv21[y * w + x] = (byte) (black ? 0 : 255);
      }
    }
    return nv21;
  }

  static BitMatrix code(String text, com.google.zxing.BarcodeFormat format, int width, int height) throws Exception {
    return new MultiFormatWriter().encode(text, format, width, height);
  }

  private GalleroBarcodeDetector detector(GalleroBarcodeDetector.BarcodeDetectorType type) {
    // The detector type is set through a new initializer before the SDK builds the detector, so
    // each call returns a detector of the requested type.
    new GalleroSDKInitializer().useBarcodeDetector(type);
    return new GalleroSDK(app).barcodeDetector();
  }

  @After
  public void licenceOff() {
    Licence.setActive(false);
  }

  @Test
  public void decodesOneFrameWithEitherDetector() throws Exception {
    Licence.setActive(true);
    BitMatrix qr = code("https://gallero.example/1", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
    BitMatrix ean = code("5901234123457", com.google.zxing.BarcodeFormat.EAN_13, 300, 100);
    int qrSide = qr.getWidth() + 2 * MARGIN;
    for (GalleroBarcodeDetector.BarcodeDetectorType type : GalleroBarcodeDetector.BarcodeDetectorType.values()) {
      GalleroBarcodeDetector detector = detector(type);
      BarcodeScanningResult result = detector.decodeWithState(frame(qr, 0), qrSide, qrSide, 0);
      assertEquals("https://gallero.example/1", result.getText());
      assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
      // ZXing hands on the code words, Google Vision the text's bytes.
      assertEquals(type == GalleroBarcodeDetector.BarcodeDetectorType.ZXing ? 34 : 25, result.getRawBytes().length);
      assertTrue(result.getResultPoints().length >= 3);

      int eanWidth = ean.getWidth() + 2 * MARGIN, eanHeight = ean.getHeight() + 2 * MARGIN;
      // The turned EAN frame is passed with width and height swapped and rotation 90.
      result = detector.decodeWithState(frame(ean, 90), eanHeight, eanWidth, 90);
      assertEquals("5901234123457", result.getText());
      assertEquals(BarcodeFormat.EAN_13, result.getBarcodeFormat());
      // The finder keeps 10 pixels off each edge, which is still inside the 40-pixel margin, so
      // the whole code stays within it.
      Rect finder = new Rect(10, 10, eanWidth - 10, eanHeight - 10);
      assertEquals("5901234123457", detector.decodeWithState(frame(ean, 0), eanWidth, eanHeight, 0, finder).getText());

      detector.setBarcodeFormatsFilter(Collections.singletonList(BarcodeFormat.EAN_13));
      // With the filter set to EAN-13, a QR frame gives null. With scanning disabled, even an EAN
      // frame gives null.
      assertNull(detector.decodeWithState(frame(qr, 0), qrSide, qrSide, 0));
      detector.enableBarcodeScan(false);
      assertNull(detector.decodeWithState(frame(ean, 0), eanWidth, eanHeight, 0));
      detector.enableBarcodeScan(true);
      Licence.setActive(false);
      // With the licence off the call must throw rather than return null. The licence is switched
      // back on for the next detector type.
      assertThrows(RuntimeException.class, () -> detector.decodeWithState(frame(qr, 0), qrSide, qrSide, 0));
      Licence.setActive(true);
    }
  }

  @Test
  public void mapsEachFormatToTheReaderAndBack() throws Exception {
    Licence.setActive(true);
    Object[][] codes = {
      {BarcodeFormat.AZTEC, "hello"}, {BarcodeFormat.CODABAR, "A12345B", "12345"}, {BarcodeFormat.CODE_39, "HELLO"},
      {BarcodeFormat.CODE_93, "HELLO"}, {BarcodeFormat.CODE_128, "Hello 128"}, {BarcodeFormat.DATA_MATRIX, "hello"},
      {BarcodeFormat.EAN_8, "96385074"}, {BarcodeFormat.ITF, "12345678"}, {BarcodeFormat.PDF_417, "hello"},
      {BarcodeFormat.UPC_A, "036000291452"}, {BarcodeFormat.UPC_E, "01234565"}};
    for (GalleroBarcodeDetector.BarcodeDetectorType type : GalleroBarcodeDetector.BarcodeDetectorType.values()) {
      GalleroBarcodeDetector detector = detector(type);
      for (Object[] c : codes) {
        BarcodeFormat format = (BarcodeFormat) c[0];
        // Each ZXing format is looked up by the SDK format's name, so the two enums must share
        // these names.
        BitMatrix matrix = code((String) c[1], com.google.zxing.BarcodeFormat.valueOf(format.name()), 300, 150);
        int w = matrix.getWidth() + 2 * MARGIN, h = matrix.getHeight() + 2 * MARGIN;
        detector.setBarcodeFormatsFilter(Collections.singletonList(format));
        BarcodeScanningResult result = detector.decodeWithState(frame(matrix, 0), w, h, 0);
        assertEquals(type + " " + format, format, result.getBarcodeFormat());
        // The last entry of each row is the expected text. For CODABAR the start and stop
        // characters are dropped from A12345B, which gives 12345.
        assertEquals(c[c.length - 1], result.getText());
      }
    }
  }

  @Test
  public void findsNothingOutsideTheFinder() throws Exception {
    Licence.setActive(true);
    BitMatrix qr = code("inside", com.google.zxing.BarcodeFormat.QR_CODE, 100, 100);
    int side = qr.getWidth() + 2 * MARGIN;
    for (GalleroBarcodeDetector.BarcodeDetectorType type : GalleroBarcodeDetector.BarcodeDetectorType.values()) {
      GalleroBarcodeDetector detector = detector(type);
      // A finder covering only the top-left margin holds no part of the code and must give null,
      // while one covering the whole frame finds it.
      assertNull(detector.decodeWithState(frame(qr, 0), side, side, 0, new Rect(0, 0, MARGIN, MARGIN)));
      assertEquals("inside", detector.decodeWithState(frame(qr, 0), side, side, 0, new Rect(0, 0, side, side)).getText());
    }
  }
}
