/*
 * Stand-in for the native game side (libmain.so). It implements every native method of
 * com.seltebex.SelteBexActivity, reports each call with its arguments through android.util.Log
 * (tag "native"), and does the engine's part plainly, from what it is given.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_seltebex_SelteBexActivity_##name

/* The build id of the game code this side targets, at 0x40 of the exefs main (an NSO). */
static const unsigned char TARGET_ID[0x20] = {
    0x5e, 0x17, 0xeb, 0xe5, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b};

#define ROMFS_HEADER 0x50

typedef struct { char *text; size_t len, cap; } Buf;

static void put(Buf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->text = realloc(b->text, b->cap);
    }
    va_start(ap, fmt);
    vsnprintf(b->text + b->len, n + 1, fmt, ap);
    va_end(ap);
    b->len += n;
}

static void put_string(Buf *b, JNIEnv *env, jstring s) {
    if (s == NULL) { put(b, "null"); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    put(b, "\"%s\"", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Logs the report and frees it. */
static void report(JNIEnv *env, Buf *b) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
        "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "native");
    jstring msg = (*env)->NewStringUTF(env, b->text ? b->text : "");
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    free(b->text);
}

static void report_string(JNIEnv *env, const char *call, jstring s) {
    Buf b = {0};
    put(&b, "%s(", call);
    put_string(&b, env, s);
    put(&b, ")");
    report(env, &b);
}

static jstring error(JNIEnv *env, Buf *b, const char *fmt, const char *arg) {
    Buf e = {0};
    put(&e, fmt, arg);
    put(b, " -> %s", e.text);
    report(env, b);
    jstring result = (*env)->NewStringUTF(env, e.text);
    free(e.text);
    return result;
}

/* Reads a descriptor to its end and closes it; returns the byte count, or -1. */
static long long read_all(int fd) {
    char chunk[65536];
    long long total = 0;
    ssize_t n;
    while ((n = read(fd, chunk, sizeof chunk)) > 0) total += n;
    close(fd);
    return n < 0 ? -1 : total;
}

JNI(void, nativeDriverPicked)(JNIEnv *env, jclass c, jstring result) {
    report_string(env, "nativeDriverPicked", result);
}

JNI(void, nativeLogFolderPicked)(JNIEnv *env, jclass c, jstring name) {
    report_string(env, "nativeLogFolderPicked", name);
}

JNI(void, nativeImportBegin)(JNIEnv *env, jclass c, jstring gameId) {
    report_string(env, "nativeImportBegin", gameId);
}

JNI(void, nativeImportFailure)(JNIEnv *env, jclass c, jstring message) {
    report_string(env, "nativeImportFailure", message);
}

JNI(void, nativeModImportDone)(JNIEnv *env, jclass c, jstring result) {
    report_string(env, "nativeModImportDone", result);
}

JNI(void, nativeSaveTransferDone)(JNIEnv *env, jclass c, jstring message) {
    report_string(env, "nativeSaveTransferDone", message);
}

JNI(void, nativeFontsPicked)(JNIEnv *env, jclass c, jobjectArray paths) {
    Buf b = {0};
    put(&b, "nativeFontsPicked(");
    jsize n = (*env)->GetArrayLength(env, paths);
    for (jsize i = 0; i < n; i++) {
        if (i) put(&b, ", ");
        put_string(&b, env, (*env)->GetObjectArrayElement(env, paths, i));
    }
    put(&b, ")");
    report(env, &b);
}

JNI(void, nativeDeviceStats)(JNIEnv *env, jclass c, jfloat tempC, jfloat batteryPct,
        jfloat powerW, jint thermalStatus, jfloat headroom, jfloat refreshHz) {
    Buf b = {0};
    put(&b, "nativeDeviceStats(%.1f, %.1f, %.2f, %d, %.2f, %.1f)", tempC, batteryPct, powerW,
        thermalStatus, headroom, refreshHz);
    report(env, &b);
}

JNI(void, nativeImportDone)(JNIEnv *env, jclass c, jint code) {
    Buf b = {0};
    put(&b, "nativeImportDone(%d)", code);
    report(env, &b);
}

JNI(void, nativeImportChecking)(JNIEnv *env, jclass c) {
    Buf b = {0};
    put(&b, "nativeImportChecking()");
    report(env, &b);
}

JNI(void, nativeImportProgress)(JNIEnv *env, jclass c, jlong done, jlong total) {
    Buf b = {0};
    put(&b, "nativeImportProgress(%lld, %lld)", (long long) done, (long long) total);
    report(env, &b);
}

/* True only for an NSO header whose build id is the one this side targets. */
JNI(jboolean, nativeBuildIdOk)(JNIEnv *env, jclass c, jbyteArray head) {
    jsize n = (*env)->GetArrayLength(env, head);
    jbyte *h = (*env)->GetByteArrayElements(env, head, NULL);
    jboolean ok = n >= 0x60 && memcmp(h, "NSO0", 4) == 0
        && memcmp(h + 0x40, TARGET_ID, sizeof TARGET_ID) == 0;
    (*env)->ReleaseByteArrayElements(env, head, h, JNI_ABORT);
    Buf b = {0};
    put(&b, "nativeBuildIdOk(%d bytes) -> %s", n, ok ? "true" : "false");
    report(env, &b);
    return ok;
}

/* Reads every romfs file through the activity's openRomfsFile(i) and checks its length. */
JNI(jstring, nativeBuildRomfs)(JNIEnv *env, jobject self, jobjectArray paths, jlongArray sizes) {
    jsize n = (*env)->GetArrayLength(env, paths);
    jlong *size = (*env)->GetLongArrayElements(env, sizes, NULL);
    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self),
        "openRomfsFile", "(I)I");
    Buf b = {0};
    put(&b, "nativeBuildRomfs(");
    for (jsize i = 0; i < n; i++) {
        put(&b, i ? ", " : "");
        put_string(&b, env, (*env)->GetObjectArrayElement(env, paths, i));
        put(&b, "=%lld", (long long) size[i]);
    }
    put(&b, ")");
    jstring result = NULL;
    for (jsize i = 0; i < n && result == NULL; i++) {
        jint fd = (*env)->CallIntMethod(env, self, open, i);
        if ((*env)->ExceptionCheck(env)) break; /* thrown on to the caller */
        long long got = read_all(fd);
        if (got != size[i]) {
            jstring path = (*env)->GetObjectArrayElement(env, paths, i);
            const char *p = (*env)->GetStringUTFChars(env, path, NULL);
            result = error(env, &b, "Could not read %s whole.", p);
            (*env)->ReleaseStringUTFChars(env, path, p);
        }
    }
    (*env)->ReleaseLongArrayElements(env, sizes, size, JNI_ABORT);
    if (result == NULL) {
        /* An exception from openRomfsFile is held while reporting, then thrown on. */
        jthrowable thrown = (*env)->ExceptionOccurred(env);
        (*env)->ExceptionClear(env);
        put(&b, thrown ? " -> exception" : " -> built");
        report(env, &b);
        if (thrown) (*env)->Throw(env, thrown);
    }
    return result;
}

JNI(jstring, nativeUseRomfsImage)(JNIEnv *env, jobject self, jint fd) {
    Buf b = {0};
    put(&b, "nativeUseRomfsImage(fd)");
    long long got = read_all(fd);
    if (got < ROMFS_HEADER) return error(env, &b, "%s", "romfs.bin is not a RomFS image.");
    put(&b, " -> %lld bytes", got);
    report(env, &b);
    return NULL;
}

JNI(jstring, nativeUseRomfsInPlace)(JNIEnv *env, jobject self, jstring path) {
    Buf b = {0};
    put(&b, "nativeUseRomfsInPlace(");
    put_string(&b, env, path);
    put(&b, ")");
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jstring result = access(p, R_OK) == 0 ? NULL : error(env, &b, "Could not read %s.", p);
    if (result == NULL) report(env, &b);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return result;
}
