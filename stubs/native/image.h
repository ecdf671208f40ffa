/*
 * Stand-in for the SDK's own native library, which can't be had: shared helpers of the
 * replacement (images handed in from Java turned into Leptonica images, Java lists).
 * The work is handed to Leptonica and Tesseract, the libraries the Java classes load first.
 */
#ifndef IMAGE_H
#define IMAGE_H

#include <jni.h>
#include <leptonica/allheaders.h>

/* Grey image of the luminance plane of an NV21 frame. */
PIX *pix_from_nv21(JNIEnv *env, jbyteArray data, int width, int height);
/* Colour image of packed BGR bytes. */
PIX *pix_from_bgr(JNIEnv *env, jbyteArray data, int width, int height);
/* Image decoded from encoded bytes (JPEG, PNG, ...). */
PIX *pix_from_encoded(JNIEnv *env, jbyteArray data);
/* Colour image of an android.graphics.Bitmap, read through Bitmap.getPixels. */
PIX *pix_from_bitmap(JNIEnv *env, jobject bitmap);
/* Turns the image clockwise by the given degrees (0, 90, 180, 270); takes over the image. */
PIX *pix_rotate(PIX *pix, int degrees);

jobject list_new(JNIEnv *env);
void list_add(JNIEnv *env, jobject list, jobject element);

#endif
