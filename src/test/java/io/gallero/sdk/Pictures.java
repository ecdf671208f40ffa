package io.gallero.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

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
    bitmap.eraseColor(Color.rgb(40, 40, 40));
    Path path = new Path();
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

  public static byte[] jpeg(Bitmap bitmap) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    return out.toByteArray();
  }
}
