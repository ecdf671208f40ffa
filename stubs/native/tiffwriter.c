/*
 * Stand-in for the natives of io.gallero.tiffwriter.TIFFWriter from the SDK's own native library,
 * which can't be had: the pages are written with Leptonica (colour pages as they are, deflate
 * compressed; binarized pages as 1 bit CCITT G4), several pages appended to one file.
 */
#include "image.h"

typedef PIX *(*page_reader)(JNIEnv *env, jobjectArray pages, int index);

static PIX *bitmap_page(JNIEnv *env, jobjectArray pages, int index) {
    jobject bitmap = (*env)->GetObjectArrayElement(env, pages, index);
    PIX *pix = bitmap == NULL ? NULL : pix_from_bitmap(env, bitmap);
    (*env)->DeleteLocalRef(env, bitmap);
    return pix;
}

static PIX *file_page(JNIEnv *env, jobjectArray pages, int index) {
    jstring path = (*env)->GetObjectArrayElement(env, pages, index);
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    PIX *pix = pixRead(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    (*env)->DeleteLocalRef(env, path);
    return pix;
}

static jboolean write_pages(JNIEnv *env, jobjectArray pages, page_reader read, jboolean binarized, jstring target) {
    int count = (*env)->GetArrayLength(env, pages);
    const char *path = (*env)->GetStringUTFChars(env, target, NULL);
    jboolean success = count > 0;
    for (int i = 0; i < count && success; i++) {
        PIX *pix = read(env, pages, i);
        if (pix == NULL) {
            success = JNI_FALSE;
            break;
        }
        if (binarized) {
            PIX *binary = pixConvertTo1(pix, 128);
            pixDestroy(&pix);
            pix = binary;
        } else if (pixGetDepth(pix) == 32) {
            pixSetSpp(pix, 3);
        }
        int compression = pixGetDepth(pix) == 1 ? IFF_TIFF_G4 : IFF_TIFF_ZIP;
        success = pix != NULL && pixWriteTiff(path, pix, compression, i == 0 ? "w" : "a") == 0;
        pixDestroy(&pix);
    }
    (*env)->ReleaseStringUTFChars(env, target, path);
    return success;
}

static jobjectArray one_page(JNIEnv *env, jobject page) {
    return (*env)->NewObjectArray(env, 1, (*env)->GetObjectClass(env, page), page);
}

JNIEXPORT void JNICALL Java_io_gallero_tiffwriter_TIFFWriter_ctor(JNIEnv *env, jclass cls) {
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_TIFFWriter_writeTIFF(JNIEnv *env, jclass cls, jobject bitmap, jstring target) {
    return write_pages(env, one_page(env, bitmap), bitmap_page, JNI_FALSE, target);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_TIFFWriter_writeBinarizedTIFF(JNIEnv *env, jclass cls, jobject bitmap, jstring target) {
    return write_pages(env, one_page(env, bitmap), bitmap_page, JNI_TRUE, target);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_TIFFWriter_writeTIFFFromFilePath(JNIEnv *env, jclass cls, jstring source, jstring target) {
    return write_pages(env, one_page(env, source), file_page, JNI_FALSE, target);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_TIFFWriter_writeBinarizedTIFFFromFilePath(JNIEnv *env, jclass cls, jstring source, jstring target) {
    return write_pages(env, one_page(env, source), file_page, JNI_TRUE, target);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_TIFFWriter_writeTIFFMultiPage(JNIEnv *env, jclass cls, jobjectArray bitmaps, jstring target) {
    return write_pages(env, bitmaps, bitmap_page, JNI_FALSE, target);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_TIFFWriter_writeBinarizedTIFFMultiPage(JNIEnv *env, jclass cls, jobjectArray bitmaps, jstring target) {
    return write_pages(env, bitmaps, bitmap_page, JNI_TRUE, target);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_TIFFWriter_writeTIFFMultiPageFromFilePaths(JNIEnv *env, jclass cls, jobjectArray sources, jstring target) {
    return write_pages(env, sources, file_page, JNI_FALSE, target);
}

JNIEXPORT jboolean JNICALL Java_io_gallero_tiffwriter_TIFFWriter_writeBinarizedTIFFMultiPageFromFilePaths(JNIEnv *env, jclass cls, jobjectArray sources, jstring target) {
    return write_pages(env, sources, file_page, JNI_TRUE, target);
}
