package io.gallero.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Matrix;
import android.graphics.Path;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Test helper: draws a light document on a dark background.
 */
public final class Pictures {
  private Pictures() {
  }

  /** A dark image with a light polygon through the given corner pixels (x0, y0, x1, y1, ...). */
  public static Bitmap document(int width, int height, float... corners) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // The dark background and near-white polygon give the contrast that edge detection needs.
    bitmap.eraseColor(Color.rgb(40, 40, 40));
    Path path = new Path();
    // corners needs at least one pair and an even count, or the indexing throws.
    path.moveTo(corners[0], corners[1]);
    for (int i = 2; i < corners.length; i += 2) {
      path.lineTo(corners[i], corners[i + 1]);
    }
    path.close();
    Paint paint = new Paint();
    paint.setColor(Color.rgb(230, 230, 220));
    new Canvas(bitmap).drawPath(path, paint);
    return bitmap;
  }

  /** The pixel in the middle of the view as it draws itself. */
  public static int centre(View view) {
    // The view must already be laid out; a width or height of 0 makes createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
  }

  /** A QR code of the text in the middle of a white image. */
  public static Bitmap qrCode(String text, int width, int height) throws Exception {
    // The code is (height - 80) square. On 640 x 480 it is 400 x 400, centred at left 120 and top
    // 40.
    com.google.zxing.common.BitMatrix code = new com.google.zxing.MultiFormatWriter()
      .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, height - 80, height - 80);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    int left = (width - code.getWidth()) / 2;
    int top = (height - code.getHeight()) / 2;
    for (int y = 0; y < code.getHeight(); y++) {
      for (int x = 0; x < code.getWidth(); x++) {
        if (code.get(x, y)) {
          bitmap.setPixel(left + x, top + y, Color.BLACK);
        }
      }
    }
    return bitmap;
  }

  /** An image committed as test data. */
  public static Bitmap resource(String name) {
    // The leading slash resolves the name from the classpath root, not from this package.
    return BitmapFactory.decodeStream(Pictures.class.getResourceAsStream("/" + name));
  }

  /** The image turned by the given degrees, clockwise. */
  public static Bitmap turned(Bitmap bitmap, int degrees) {
    Matrix matrix = new Matrix();
    matrix.postRotate(degrees);
    // For 90 or -90 degrees the result swaps width and height; negative degrees turn it
    // anticlockwise.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
  }

  /** An NV21 frame of the image: its luminance, no colour. */
  public static byte[] nv21(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // NV21 is a full-size Y plane followed by interleaved V/U at quarter resolution, 1.5 bytes a
    // pixel. 640 x 480 takes 460800 bytes.
    byte[] frame = new byte[width * height * 3 / 2];
    // 128 in the chroma bytes means no colour; the Y plane is overwritten below.
    java.util.Arrays.fill(frame, (byte) 128);
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      // BT.601 luma weights in thousandths: 0.299 R + 0.587 G + 0.114 B, so white gives 255.
      frame[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
    }
    return frame;
  }

  /** The pixels of the image as packed blue, green, red bytes. */
  public static byte[] bgr(Bitmap bitmap) {
    int width = bitmap.getWidth();
    byte[] bytes = new byte[width * bitmap.getHeight() * 3];
    for (int i = 0; i < bytes.length / 3; i++) {
      // Row-major order: byte triple i belongs to pixel (i % width, i / width).
      int c = bitmap.getPixel(i % width, i / width);
      bytes[3 * i] = (byte) Color.blue(c);
      bytes[3 * i + 1] = (byte) Color.green(c);
      bytes[3 * i + 2] = (byte) Color.red(c);
    }
    return bytes;
  }

  public static byte[] jpeg(Bitmap bitmap) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    return out.toByteArray();
  }
}
