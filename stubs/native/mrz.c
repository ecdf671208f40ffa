/*
 * Stand-in for the natives of io.gallero.mrzscanner.MRZRecognizer from the SDK's own native
 * library, which can't be had. Tesseract reads the text lines with the MRZ model (ocrb.traineddata
 * in the data path); the lines of a machine readable zone are found by their lengths (TD1: three
 * lines of 30 characters, TD2: two of 36, TD3: two of 44), split into fields as ICAO 9303 lays
 * them out (a letter read where only digits may stand, or a digit where only letters may, is taken
 * for the character it resembles), and their check digits counted and checked. The document number is reported as
 * PersonalNumber, as the deprecated MRZRecognitionResult constructor names it; the optional data
 * as Optional1 and Optional2.
 */
#include <ctype.h>
#include <string.h>

#include "image.h"

#define MAX_LINES 64
#define MAX_LENGTH 64

typedef struct {
    char text[MAX_LENGTH + 1];
    double confidence;
} mrz_line;

static TessBaseAPI *api;

JNIEXPORT void JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_ctor(JNIEnv *env, jclass cls, jstring dataPath) {
    static const char *const languages[] = {"ocrb", NULL};
    api = tess_open(env, api, dataPath, languages, "No MRZ model (ocrb.traineddata) in the data path");
    if (api != NULL) {
        TessBaseAPISetVariable(api, "tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<");
        TessBaseAPISetPageSegMode(api, PSM_SINGLE_BLOCK);
    }
}

/* Reads the text lines of the image, keeping only the characters an MRZ can hold. */
static int read_lines(PIX *pix, mrz_line *lines) {
    int count = 0;
    TessBaseAPISetImage2(api, pix);
    if (TessBaseAPIRecognize(api, NULL) != 0) return 0;
    TessResultIterator *it = TessBaseAPIGetIterator(api);
    if (it == NULL) return 0;
    TessPageIterator *page = TessResultIteratorGetPageIterator(it);
    do {
        char *text = TessResultIteratorGetUTF8Text(it, RIL_TEXTLINE);
        if (text == NULL) continue;
        int length = 0;
        for (const char *c = text; *c && length < MAX_LENGTH; c++) {
            if (isupper((unsigned char) *c) || isdigit((unsigned char) *c) || *c == '<') lines[count].text[length++] = *c;
        }
        lines[count].text[length] = 0;
        lines[count].confidence = TessResultIteratorConfidence(it, RIL_TEXTLINE) / 100.0;
        TessDeleteText(text);
        if (length > 0) count++;
    } while (count < MAX_LINES && TessPageIteratorNext(page, RIL_TEXTLINE));
    TessResultIteratorDelete(it);
    return count;
}

static int char_value(char c) {
    if (isdigit((unsigned char) c)) return c - '0';
    if (isupper((unsigned char) c)) return c - 'A' + 10;
    return 0;
}

enum { LETTERS, DIGITS };

/* Replaces characters that can't stand in the given part of a line by the ones they resemble. */
static void correct(char *text, int length, int kind) {
    const char *from = kind == DIGITS ? "OQDILZSBG" : "01258", *to = kind == DIGITS ? "000112586" : "OIZSB";
    for (int i = 0; i < length && text[i]; i++) {
        const char *at = strchr(from, text[i]);
        if (at != NULL) text[i] = to[at - from];
    }
}

typedef struct {
    int valid;
    int count;
} check_digits;

/* Checks the digit that follows the given characters, weighted 7, 3, 1; '<' counts as 0. */
static void check(check_digits *checks, const char *text, int length, char digit) {
    static const int weights[] = {7, 3, 1};
    int sum = 0;
    for (int i = 0; i < length; i++) sum += char_value(text[i]) * weights[i % 3];
    checks->count++;
    if (sum % 10 == char_value(digit) && (isdigit((unsigned char) digit) || digit == '<')) checks->valid++;
}

/* Adds a field of the given code; fillers at the end are dropped, the ones inside become spaces. */
static void add_field(JNIEnv *env, jobject fields, int code, const char *text, int length, double confidence) {
    char value[MAX_LENGTH + 1];
    while (length > 0 && text[length - 1] == '<') length--;
    for (int i = 0; i < length; i++) value[i] = text[i] == '<' ? ' ' : text[i];
    value[length] = 0;
    jclass cls = (*env)->FindClass(env, "io/gallero/mrzscanner/model/MRZField");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;D)V");
    list_add(env, fields, (*env)->NewObject(env, cls, init, code, (*env)->NewStringUTF(env, value), confidence));
}

/* Adds the last and first names of a names field: primary and secondary identifier split by "<<". */
static void add_names(JNIEnv *env, jobject fields, const char *text, int length, double confidence) {
    const char *split = strstr(text, "<<");
    int last = split == NULL || split - text > length ? length : (int) (split - text);
    add_field(env, fields, 5, text, last, confidence);
    if (last + 2 < length) add_field(env, fields, 4, text + last + 2, length - last - 2, confidence);
}

/* Fields of a TD2 or TD3 zone (two lines of the same length); returns the document type code. */
static int parse_two_lines(JNIEnv *env, jobject fields, check_digits *checks, mrz_line *lines) {
    char *top = lines[0].text, *bottom = lines[1].text;
    int length = (int) strlen(top);
    double c1 = lines[0].confidence, c2 = lines[1].confidence;
    char composite[MAX_LENGTH];
    correct(top, length, LETTERS);
    correct(bottom + 9, 1, DIGITS);
    correct(bottom + 10, 3, LETTERS);
    correct(bottom + 13, 7, DIGITS);
    correct(bottom + 20, 1, LETTERS);
    correct(bottom + 21, 7, DIGITS);
    correct(bottom + length - 1, 1, DIGITS);
    add_field(env, fields, 1, top, 2, c1);
    add_field(env, fields, 2, top + 2, 3, c1);
    add_names(env, fields, top + 5, length - 5, c1);
    add_field(env, fields, 10, bottom, 9, c2);
    check(checks, bottom, 9, bottom[9]);
    add_field(env, fields, 6, bottom + 10, 3, c2);
    add_field(env, fields, 7, bottom + 13, 6, c2);
    check(checks, bottom + 13, 6, bottom[19]);
    add_field(env, fields, 8, bottom + 20, 1, c2);
    add_field(env, fields, 9, bottom + 21, 6, c2);
    check(checks, bottom + 21, 6, bottom[27]);
    if (length == 44) {
        add_field(env, fields, 12, bottom + 28, 14, c2);
        correct(bottom + 42, 1, DIGITS);
        check(checks, bottom + 28, 14, bottom[42]);
    } else {
        add_field(env, fields, 12, bottom + 28, 7, c2);
    }
    memcpy(composite, bottom, 10);
    memcpy(composite + 10, bottom + 13, 7);
    memcpy(composite + 17, bottom + 21, length - 22);
    check(checks, composite, length - 5, bottom[length - 1]);
    return top[0] == 'P' ? 0 : top[0] == 'V' ? 2 : 1;
}

/* Fields of a TD1 zone (three lines of 30); returns the document type code. */
static int parse_three_lines(JNIEnv *env, jobject fields, check_digits *checks, mrz_line *lines) {
    char *top = lines[0].text, *middle = lines[1].text, *bottom = lines[2].text;
    double c1 = lines[0].confidence, c2 = lines[1].confidence;
    char composite[MAX_LENGTH];
    correct(top, 5, LETTERS);
    correct(top + 14, 1, DIGITS);
    correct(middle, 7, DIGITS);
    correct(middle + 7, 1, LETTERS);
    correct(middle + 8, 7, DIGITS);
    correct(middle + 15, 3, LETTERS);
    correct(middle + 29, 1, DIGITS);
    correct(bottom, 30, LETTERS);
    add_field(env, fields, 1, top, 2, c1);
    add_field(env, fields, 2, top + 2, 3, c1);
    add_field(env, fields, 10, top + 5, 9, c1);
    check(checks, top + 5, 9, top[14]);
    add_field(env, fields, 12, top + 15, 15, c1);
    add_field(env, fields, 7, middle, 6, c2);
    check(checks, middle, 6, middle[6]);
    add_field(env, fields, 8, middle + 7, 1, c2);
    add_field(env, fields, 9, middle + 8, 6, c2);
    check(checks, middle + 8, 6, middle[14]);
    add_field(env, fields, 6, middle + 15, 3, c2);
    add_field(env, fields, 13, middle + 18, 11, c2);
    memcpy(composite, top + 5, 25);
    memcpy(composite + 25, middle, 7);
    memcpy(composite + 32, middle + 8, 7);
    memcpy(composite + 39, middle + 18, 11);
    check(checks, composite, 50, middle[29]);
    add_names(env, fields, bottom, 30, lines[2].confidence);
    return top[0] == 'V' ? 2 : 3;
}

static jobject recognize_pix(JNIEnv *env, PIX *pix, int rotation) {
    mrz_line lines[MAX_LINES];
    jobject fields = list_new(env), texts = list_new(env);
    check_digits checks = {0, 0};
    int type = -1, found = 0, count = 0;
    pix = pix_rotate(pix, rotation);
    if (pix != NULL && api != NULL) {
        PIX *gray = pixConvertTo8(pix, 0);
        count = read_lines(gray, lines);
        pixDestroy(&gray);
    }
    pixDestroy(&pix);
    for (int i = 0; i < count && found == 0; i++) {
        int length = (int) strlen(lines[i].text);
        if (length == 30 && i + 2 < count && strlen(lines[i + 1].text) == 30 && strlen(lines[i + 2].text) == 30) {
            type = parse_three_lines(env, fields, &checks, lines + i);
            found = 3;
        } else if ((length == 36 || length == 44) && i + 1 < count && strlen(lines[i + 1].text) == (size_t) length) {
            type = parse_two_lines(env, fields, &checks, lines + i);
            found = 2;
        }
        for (int j = 0; j < found; j++) {
            jclass cls = (*env)->FindClass(env, "io/gallero/mrzscanner/model/MRZTextRecognitionResult");
            jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;D)V");
            list_add(env, texts, (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, lines[i + j].text), lines[i + j].confidence));
        }
    }
    jclass cls = (*env)->FindClass(env, "io/gallero/mrzscanner/model/MRZRecognitionResult");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/util/List;IIIZLjava/util/List;)V");
    jboolean successful = found > 0 && checks.valid == checks.count;
    return (*env)->NewObject(env, cls, init, fields, checks.valid, checks.count, type, successful, texts);
}

JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognize(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jint rotation) {
    return recognize_pix(env, pix_from_nv21(env, image, width, height), rotation);
}

JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognizeBGR(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jint rotation) {
    return recognize_pix(env, pix_from_bgr(env, image, width, height), rotation);
}

JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognizeJPEG(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jint rotation) {
    return recognize_pix(env, pix_from_encoded(env, image), rotation);
}

JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognizeBitmap(JNIEnv *env, jclass cls, jobject bitmap, jint rotation) {
    return recognize_pix(env, pix_from_bitmap(env, bitmap), rotation);
}

JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognizeInAreaNV21(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jint rotation,
                                                                                       jint areaX, jint areaY, jint areaWidth, jint areaHeight) {
    PIX *frame = pix_from_nv21(env, image, width, height);
    BOX *area = boxCreate(areaX, areaY, areaWidth, areaHeight);
    PIX *clipped = pixClipRectangle(frame, area, NULL);
    boxDestroy(&area);
    pixDestroy(&frame);
    return recognize_pix(env, clipped, rotation);
}
