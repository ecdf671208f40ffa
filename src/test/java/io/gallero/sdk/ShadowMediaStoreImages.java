package io.gallero.sdk;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: reads the image for real, as Android does, where Robolectric's own shadow answers
 * a blank bitmap.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreImages {
  @Implementation
  protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
    // The stream is closed after decoding; decodeStream returns null rather than throwing when the
    // data is not an image.
    try (InputStream input = cr.openInputStream(url)) {
      return BitmapFactory.decodeStream(input);
    }
  }
}
