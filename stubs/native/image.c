/*
 * Stand-in for the SDK's own native library, which can't be had: turns the images that the Java
 * classes hand in into Leptonica images, sets Tesseract up, and builds Java lists.
 */
#include "image.h"

PIX *pix_from_nv21(JNIEnv *env, jbyteArray data, int width, int height) {
    PIX *pix = pixCreate(width, height, 8);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (int y = 0; y < height; y++) {
        l_uint32 *line = pixGetData(pix) + y * pixGetWpl(pix);
        for (int x = 0; x < width; x++) SET_DATA_BYTE(line, x, (l_uint8) bytes[y * width + x]);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return pix;
}

PIX *pix_from_bgr(JNIEnv *env, jbyteArray data, int width, int height) {
    PIX *pix = pixCreate(width, height, 32);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (int y = 0; y < height; y++) {
        l_uint32 *line = pixGetData(pix) + y * pixGetWpl(pix);
        for (int x = 0; x < width; x++) {
            const l_uint8 *p = (const l_uint8 *) bytes + 3 * (y * width + x);
            composeRGBPixel(p[2], p[1], p[0], line + x);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return pix;
}

PIX *pix_from_encoded(JNIEnv *env, jbyteArray data) {
    jsize size = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    PIX *pix = pixReadMem((const l_uint8 *) bytes, size);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return pix;
}

PIX *pix_from_bitmap(JNIEnv *env, jobject bitmap) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jintArray argb = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           argb, 0, width, 0, 0, width, height);
    PIX *pix = pixCreate(width, height, 32);
    jint *pixels = (*env)->GetIntArrayElements(env, argb, NULL);
    for (int y = 0; y < height; y++) {
        l_uint32 *line = pixGetData(pix) + y * pixGetWpl(pix);
        for (int x = 0; x < width; x++) {
            jint c = pixels[y * width + x];
            composeRGBPixel((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, line + x);
        }
    }
    (*env)->ReleaseIntArrayElements(env, argb, pixels, JNI_ABORT);
    (*env)->DeleteLocalRef(env, argb);
    return pix;
}

PIX *pix_rotate(PIX *pix, int degrees) {
    int quads = ((degrees / 90) % 4 + 4) % 4;
    if (pix == NULL || quads == 0) return pix;
    PIX *rotated = pixRotateOrth(pix, quads);
    pixDestroy(&pix);
    return rotated;
}

TessBaseAPI *tess_open(JNIEnv *env, TessBaseAPI *previous, jstring dataPath, const char *const *languages, const char *error) {
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    if (previous != NULL) TessBaseAPIDelete(previous);
    TessBaseAPI *api = TessBaseAPICreate();
    while (*languages != NULL && TessBaseAPIInit3(api, path, *languages) != 0) languages++;
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
    if (*languages == NULL) {
        TessBaseAPIDelete(api);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), error);
        return NULL;
    }
    return api;
}

jobject list_new(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

void list_add(JNIEnv *env, jobject list, jobject element) {
    jclass cls = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z"), element);
    (*env)->DeleteLocalRef(env, element);
}
