/*
 * Stand-in for the game's native library (the game's C++ side, which can't be had here): it
 * implements the native methods that the Java wrapper calls (ZenPaymentChannelManager's and
 * ZenImagePicker's). Each prints its call and hands it to the Java side, standin.game.GameNativeCalls.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void hand_on(JNIEnv *env, const char *call) {
    printf("[native] %s\n", call);
    fflush(stdout);
    jclass calls = (*env)->FindClass(env, "standin/game/GameNativeCalls");
    if (calls == NULL) {
        return;
    }
    jmethodID received = (*env)->GetStaticMethodID(env, calls, "received", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, call);
    (*env)->CallStaticVoidMethod(env, calls, received, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, calls);
}

/* Hands on "name(number, text)", "name(number)" or "name(text)". */
static void call_with(JNIEnv *env, const char *name, int has_number, jint number, jstring text) {
    const char *chars = text == NULL ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
    size_t size = strlen(name) + (chars == NULL ? 4 : strlen(chars)) + 32;
    char *call = malloc(size);
    if (has_number && text != NULL) {
        snprintf(call, size, "%s(%d, %s)", name, (int) number, chars);
    } else if (has_number) {
        snprintf(call, size, "%s(%d)", name, (int) number);
    } else {
        snprintf(call, size, "%s(%s)", name, chars == NULL ? "null" : chars);
    }
    hand_on(env, call);
    free(call);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
}

JNIEXPORT void JNICALL Java_com_brilano_paymentsmall_ZenPaymentChannelManager_NativeDidCompletedTransaction(JNIEnv *env, jclass cls, jint ret, jstring data) {
    call_with(env, "NativeDidCompletedTransaction", 1, ret, data);
}

JNIEXPORT void JNICALL Java_com_brilano_paymentsmall_ZenPaymentChannelManager_NativeOnGetProductList(JNIEnv *env, jclass cls, jstring data) {
    call_with(env, "NativeOnGetProductList", 0, 0, data);
}

JNIEXPORT void JNICALL Java_com_brilano_paymentsmall_ZenPaymentChannelManager_NativeOnGetUnverifiedReceiptList(JNIEnv *env, jclass cls, jstring data) {
    call_with(env, "NativeOnGetUnverifiedReceiptList", 0, 0, data);
}

JNIEXPORT void JNICALL Java_com_brilano_paymentsmall_ZenPaymentChannelManager_NativeOnConsumeTransaction(JNIEnv *env, jclass cls, jint ret) {
    call_with(env, "NativeOnConsumeTransaction", 1, ret, NULL);
}

JNIEXPORT void JNICALL Java_com_brilano_paymentsmall_ZenPaymentChannelManager_NativeOnRestore(JNIEnv *env, jclass cls, jstring data) {
    call_with(env, "NativeOnRestore", 0, 0, data);
}

JNIEXPORT void JNICALL Java_com_brilano_paymentsmall_ZenPaymentChannelManager_NativeOnRestoreFinish(JNIEnv *env, jclass cls, jint ret) {
    call_with(env, "NativeOnRestoreFinish", 1, ret, NULL);
}

JNIEXPORT void JNICALL Java_com_brilano_paymentsmall_ZenPaymentChannelManager_NativeOnGetSubscriptionList(JNIEnv *env, jclass cls, jstring data) {
    call_with(env, "NativeOnGetSubscriptionList", 0, 0, data);
}

JNIEXPORT void JNICALL Java_com_brilano_tortanix_ZenImagePicker_OnImageSaved(JNIEnv *env, jclass cls, jint status, jstring message) {
    call_with(env, "OnImageSaved", 1, status, message);
}
