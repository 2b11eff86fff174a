/* Stand-in for the native updater library "Updater": the real one unpacks the downloaded game data. This one
 * reports its steps through UpdateDataTask.forwardProgress and returns true. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_online_belsazo_kop_1android_updater_UpdateDataTask_runUpdater(
        JNIEnv *env, jobject task, jstring url, jstring path) {
    jmethodID forwardProgress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, task),
            "forwardProgress", "(Ljava/lang/String;I)V");
    for (int progress = 0; progress <= 100; progress += 50) {
        (*env)->CallVoidMethod(env, task, forwardProgress, (*env)->NewStringUTF(env, "Updating the game data"),
                progress);
    }
    return JNI_TRUE;
}
