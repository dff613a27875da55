/*
 * Stand-in for the native library tkMagic that com.beltanex.base.TurkeyMagic loads, which is not
 * in the project. It gives the two calls the app makes: func0x01 turns a device id into its
 * stored form (each UTF-8 byte XOR 0x5A, written as two lower-case hex digits) and func0x02 turns
 * that form back. Text that is not such a form is handed back as it is.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MASK 0x5A

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_beltanex_base_TurkeyMagic_func0x01(JNIEnv *env, jclass cls, jstring input) {
    static const char digits[] = "0123456789abcdef";
    if (input == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, input, NULL);
    size_t length = strlen(text);
    char *out = malloc(length * 2 + 1);
    for (size_t i = 0; i < length; i++) {
        unsigned char b = (unsigned char) text[i] ^ MASK;
        out[2 * i] = digits[b >> 4];
        out[2 * i + 1] = digits[b & 0x0F];
    }
    out[length * 2] = '\0';
    (*env)->ReleaseStringUTFChars(env, input, text);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_beltanex_base_TurkeyMagic_func0x02(JNIEnv *env, jclass cls, jstring input) {
    if (input == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, input, NULL);
    size_t length = strlen(text);
    char *out = malloc(length / 2 + 1);
    int valid = length % 2 == 0;
    for (size_t i = 0; valid && i < length / 2; i++) {
        int high = hex_value(text[2 * i]);
        int low = hex_value(text[2 * i + 1]);
        unsigned char b = (unsigned char) ((high << 4 | low) ^ MASK);
        /* a 0 byte would end the string early, so it is no valid form either */
        valid = high >= 0 && low >= 0 && b != 0;
        out[i] = (char) b;
    }
    out[length / 2] = '\0';
    (*env)->ReleaseStringUTFChars(env, input, text);
    jstring result = valid ? (*env)->NewStringUTF(env, out) : input;
    free(out);
    return result;
}
