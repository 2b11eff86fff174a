/* Stand-in for the native game library "main": it prints each call that the game receives, with its arguments,
 * through Java's System.out, so that a run and a test can read what the game received. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void print(JNIEnv *env, const char *text) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
            "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_online_belsazo_kop_1android_game_GameActivity_setKeyboardHeight(
        JNIEnv *env, jclass game, jint height) {
    char text[64];
    snprintf(text, sizeof text, "setKeyboardHeight(%d)", (int) height);
    print(env, text);
}

JNIEXPORT void JNICALL Java_online_belsazo_kop_1android_game_GameActivity_setLoginResult(
        JNIEnv *env, jclass game, jboolean isSuccess, jstring token) {
    const char *chars = token == NULL ? "null" : (*env)->GetStringUTFChars(env, token, NULL);
    size_t size = strlen(chars) + 32;
    char *text = malloc(size);
    snprintf(text, size, "setLoginResult(%s, %s)", isSuccess ? "true" : "false", chars);
    print(env, text);
    free(text);
    if (token != NULL) {
        (*env)->ReleaseStringUTFChars(env, token, chars);
    }
}
