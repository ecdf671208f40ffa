/*
 * Stand-in for the SDK's own native library, which can't be had: shared helpers of the
 * replacement (images handed in from Java turned into Leptonica images, Tesseract set-up, Java
 * lists).
 * The work is handed to Leptonica and Tesseract, the libraries the Java classes load first.
 */
#ifndef IMAGE_H
#define IMAGE_H

#include <jni.h>
#include <leptonica/allheaders.h>
#include <tesseract/capi.h>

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

/*
 * Replaces the previous Tesseract instance (may be NULL) by one reading the first of the languages
 * (a NULL-ended list) found in the data path; when none is there, throws IllegalStateException
 * with the message and gives NULL.
 */
TessBaseAPI *tess_open(JNIEnv *env, TessBaseAPI *previous, jstring dataPath, const char *const *languages, const char *error);

jobject list_new(JNIEnv *env);
void list_add(JNIEnv *env, jobject list, jobject element);

#endif
