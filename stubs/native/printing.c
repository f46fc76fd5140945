/* Stand-in for the native library "printing" (libprinting.so), which is not to be had: the two checksum
 * functions of pl.zallatia.android.wapromobile.printing.fiskalPrinter.FiscalPrinterPosnetProtocol.
 * A POSNET frame is STX, payload, '#', checksum, ETX; the checksum is the CRC-16 (CCITT polynomial 0x1021,
 * start value 0) of the payload bytes, written as four upper-case hex digits. */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_pl_zallatia_android_wapromobile_printing_fiskalPrinter_FiscalPrinterPosnetProtocol_##name

static jstring crc_text(JNIEnv *env, const unsigned char *data, jsize size) {
    unsigned int crc = 0;
    char text[5];
    for (jsize i = 0; i < size; i++) {
        crc ^= (unsigned int)data[i] << 8;
        for (int bit = 0; bit < 8; bit++)
            crc = (crc & 0x8000) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
    }
    snprintf(text, sizeof text, "%04X", crc);
    return (*env)->NewStringUTF(env, text);
}

/* checksum(String): over the text's characters (the callers pass ASCII: a command name and TAB). */
JNIEXPORT jstring JNICALL FN(checksum)(JNIEnv *env, jclass cls, jstring txt) {
    if (!txt)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, txt, NULL);
    if (!chars)
        return NULL;
    jstring sum = crc_text(env, (const unsigned char *)chars, (*env)->GetStringUTFLength(env, txt));
    (*env)->ReleaseStringUTFChars(env, txt, chars);
    return sum;
}

/* checksumFromBytes(ByteArray, Int): over the first size bytes (the payload in the printer's code page). */
JNIEXPORT jstring JNICALL FN(checksumFromBytes)(JNIEnv *env, jclass cls, jbyteArray txt, jint size) {
    if (!txt || size < 0 || size > (*env)->GetArrayLength(env, txt))
        return NULL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, txt, NULL);
    if (!bytes)
        return NULL;
    jstring sum = crc_text(env, (const unsigned char *)bytes, size);
    (*env)->ReleaseByteArrayElements(env, txt, bytes, JNI_ABORT);
    return sum;
}
