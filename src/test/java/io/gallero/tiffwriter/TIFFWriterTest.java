/*
 * Writes TIFF files through every TIFFWriter entry point and reads each result back with the JDK's
 * ImageIO TIFF reader. The entry points cover single and multi page files, built from bitmaps and
 * from PNG files, in colour and binarized. Each read-back checks the page order, each page's size
 * and bit depth, and one pixel in the dark half and one in the white half. All writes share one
 * target file, so each read sees only the latest write. The second test expects false when a
 * source file is missing or a page list is empty.
 */
package io.gallero.tiffwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TIFFWriterTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit creates a new test instance for each test method, so the writer is shared only between
   * the calls inside one test.
   */
  private final TIFFWriter writer = new TIFFWriter();

  /** Left half dark red, right half white. */
  private static Bitmap page(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    for (int y = 0; y < height; y++) {
      // Only columns below width / 2 are painted: for width 40, columns 0 to 19 are dark red and
      // 20 to 39 stay white. That puts pixel (0, 0) in the red half and the last column in the
      // white half, which read() relies on.
      for (int x = 0; x < width / 2; x++) {
        // rgb(120, 0, 0) is the 0x780000 that read() expects on colour pages.
        bitmap.setPixel(x, y, Color.rgb(120, 0, 0));
      }
    }
    return bitmap;
  }

  private File png(Bitmap bitmap) throws Exception {
    File file = folder.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument is ignored and the file keeps the exact pixel
      // values of the bitmap.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /** Reads the TIFF back: per page width, height and bits per pixel; checks the pixels of each page. */
  private static String read(File tiff, boolean binarized) throws Exception {
    // Takes the first TIFF reader ImageIO offers; if the JVM offers none, next() throws
    // NoSuchElementException.
    ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
    reader.setInput(ImageIO.createImageInputStream(tiff));
    StringBuilder pages = new StringBuilder();
    // getNumImages(true) scans the whole file, so the loop covers every page the writer produced.
    for (int i = 0; i < reader.getNumImages(true); i++) {
      BufferedImage image = reader.read(i);
      pages.append(image.getWidth()).append('x').append(image.getHeight()).append('x')
        .append(image.getColorModel().getPixelSize()).append(' ');
      // The mask drops alpha. On colour pages the left pixel must keep the exact dark red; on
      // binarized pages it must be black, while the right edge stays white in both cases.
      assertEquals(binarized ? 0x000000 : 0x780000, image.getRGB(0, 0) & 0xffffff);
      assertEquals(0xffffff, image.getRGB(image.getWidth() - 1, 0) & 0xffffff);
    }
    // Gives a string like "40x30x24 20x10x24": 24 bits per pixel for colour pages, 1 for binarized
    // ones.
    return pages.toString().trim();
  }

  @Test
  public void writesSingleAndMultiPageFilesInColourAndBinarized() throws Exception {
    Bitmap first = page(40, 30);
    Bitmap second = page(20, 10);
    File target = folder.newFile("out.tiff");

    // Each call overwrites out.tiff, so a single-page write that follows another still reads back
    // as exactly one page.
    assertTrue(writer.writeSinglePageTIFFFromBitmap(first, target));
    assertEquals("40x30x24", read(target, false));
    assertTrue(writer.writeBinarizedSinglePageTIFFFromBitmap(first, target));
    assertEquals("40x30x1", read(target, true));
    assertTrue(writer.writeSinglePageTIFFFromFile(png(second), target));
    assertEquals("20x10x24", read(target, false));
    assertTrue(writer.writeBinarizedSinglePageTIFFFromFile(png(second), target));
    assertEquals("20x10x1", read(target, true));

    List<Bitmap> bitmaps = Arrays.asList(first, second);
    assertTrue(writer.writeMultiPageTIFFFromBitmapList(bitmaps, target));
    assertEquals("40x30x24 20x10x24", read(target, false));
    assertTrue(writer.writeBinarizedMultiPageTIFFFromBitmapList(bitmaps, target));
    assertEquals("40x30x1 20x10x1", read(target, true));
    // The second file appears twice, and the expected string shows that pages keep the list order
    // and that duplicates are written as separate pages.
    List<File> files = Arrays.asList(png(second), png(first), png(second));
    assertTrue(writer.writeMultiPageTIFFFromFileList(files, target));
    assertEquals("20x10x24 40x30x24 20x10x24", read(target, false));
    assertTrue(writer.writeBinarizedMultiPageTIFFFromFileList(files, target));
    assertEquals("20x10x1 40x30x1 20x10x1", read(target, true));
  }

  @Test
  public void aMissingSourceOrNoPageGivesFalse() throws Exception {
    // Unlike folder.newFile, new File does not create the target, so these calls start without an
    // existing output file.
    File target = new File(folder.getRoot(), "out.tiff");
    File missing = new File(folder.getRoot(), "missing.png");
    assertFalse(writer.writeSinglePageTIFFFromFile(missing, target));
    // One readable PNG followed by a missing one still makes the whole multi-page call return
    // false.
    assertFalse(writer.writeBinarizedMultiPageTIFFFromFileList(Arrays.asList(png(page(4, 4)), missing), target));
    assertFalse(writer.writeMultiPageTIFFFromBitmapList(Collections.emptyList(), target));
  }
}
