/*
 * Stand-in for the natives of io.gallero.dcscanner.DisabilityCertificateRecognizer from the SDK's
 * own native library, which can't be had, and which no served package replaces: Tesseract reads
 * the words of the image (German model in the data path, else English), and every date written
 * as dd.mm.yy or dd.mm.yyyy is reported, typed by the last label before it: "seit"/"since"
 * (incapable of work since), "bis"/"until" (incapable of work until), "festgestellt"/"diagnosed"
 * (diagnosed on). Boxes are not recognized.
 */
#include <ctype.h>
#include <string.h>
#include <strings.h>

#include "image.h"

static TessBaseAPI *api;

JNIEXPORT void JNICALL Java_io_gallero_dcscanner_DisabilityCertificateRecognizer_ctor(JNIEnv *env, jclass cls, jstring basePath) {
    static const char *const languages[] = {"deu", "eng", NULL};
    api = tess_open(env, api, basePath, languages, "No OCR data (deu or eng) in the base path");
}

/* The type code of a label word, or -1 when the word is no label. */
static int label_type(const char *word) {
    static const char *labels[][2] = {{"seit", "since"}, {"bis", "until"}, {"festgestellt", "diagnosed"}};
    char letters[32];
    int length = 0;
    for (const char *c = word; *c && length < 31; c++) if (isalpha((unsigned char) *c)) letters[length++] = *c;
    letters[length] = 0;
    for (int i = 0; i < 3; i++) {
        if (strcasecmp(letters, labels[i][0]) == 0 || strcasecmp(letters, labels[i][1]) == 0) return i;
    }
    return -1;
}

#define DIGIT(c) isdigit((unsigned char) (c))

/* Finds dd.mm.yy or dd.mm.yyyy in the word; returns its length (8 or 10) or 0. */
static int find_date(const char *word, const char **start) {
    for (const char *c = word; strlen(c) >= 8; c++) {
        if (DIGIT(c[0]) && DIGIT(c[1]) && c[2] == '.' && DIGIT(c[3]) && DIGIT(c[4]) && c[5] == '.' && DIGIT(c[6]) && DIGIT(c[7])) {
            *start = c;
            return DIGIT(c[8]) && DIGIT(c[9]) ? 10 : 8;
        }
    }
    return 0;
}

static jobject recognize_pix(JNIEnv *env, PIX *pix, int rotation) {
    jobject dates = list_new(env);
    int type = 3;
    pix = pix_rotate(pix, rotation);
    TessResultIterator *it = NULL;
    if (pix != NULL && api != NULL) {
        TessBaseAPISetImage2(api, pix);
        if (TessBaseAPIRecognize(api, NULL) == 0) it = TessBaseAPIGetIterator(api);
    }
    if (it != NULL) {
        jclass cls = (*env)->FindClass(env, "io/gallero/dcscanner/model/DateRecord");
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;IDD)V");
        do {
            char *word = TessResultIteratorGetUTF8Text(it, RIL_WORD);
            if (word == NULL) continue;
            const char *start;
            int length = find_date(word, &start), label = label_type(word);
            if (length > 0) {
                char date[11];
                memcpy(date, start, length);
                date[length] = 0;
                int day = (date[0] - '0') * 10 + date[1] - '0', month = (date[3] - '0') * 10 + date[4] - '0';
                double valid = day >= 1 && day <= 31 && month >= 1 && month <= 12 ? 1.0 : 0.0;
                double confidence = TessResultIteratorConfidence(it, RIL_WORD) / 100.0;
                list_add(env, dates, (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, date), type, confidence, valid));
            } else if (label >= 0) {
                type = label;
            }
            TessDeleteText(word);
        } while (TessPageIteratorNext(TessResultIteratorGetPageIterator(it), RIL_WORD));
        TessResultIteratorDelete(it);
    }
    pixDestroy(&pix);
    jclass cls = (*env)->FindClass(env, "io/gallero/dcscanner/model/DisabilityCertificateRecognizerResultInfo");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ZLjava/util/List;Ljava/util/List;)V");
    jint found = (*env)->CallIntMethod(env, dates, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dates), "size", "()I"));
    return (*env)->NewObject(env, cls, init, found > 0, list_new(env), dates);
}

JNIEXPORT jobject JNICALL Java_io_gallero_dcscanner_DisabilityCertificateRecognizer_recognize(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jint rotation) {
    return recognize_pix(env, pix_from_nv21(env, image, width, height), rotation);
}

JNIEXPORT jobject JNICALL Java_io_gallero_dcscanner_DisabilityCertificateRecognizer_recognizeBGR(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jint rotation) {
    return recognize_pix(env, pix_from_bgr(env, image, width, height), rotation);
}

JNIEXPORT jobject JNICALL Java_io_gallero_dcscanner_DisabilityCertificateRecognizer_recognizeJPEG(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jint rotation) {
    return recognize_pix(env, pix_from_encoded(env, image), rotation);
}

JNIEXPORT jobject JNICALL Java_io_gallero_dcscanner_DisabilityCertificateRecognizer_recognizeBitmap(JNIEnv *env, jclass cls, jobject bitmap, jint rotation) {
    return recognize_pix(env, pix_from_bitmap(env, bitmap), rotation);
}
