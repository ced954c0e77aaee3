/*
 * Stand-in for the game's native library fpdc, which is not part of this project. It implements
 * the three natives FpActivity declares and logs what the game is handed, one line a call with all
 * its arguments, through android.util.Log under the tag "fpdc". The game itself is not here.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *head, jstring url, jstring text) {
    const char *u = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    char line[8192];
    if (u) snprintf(line, sizeof line, "%s %s %s", head, u, t);
    else snprintf(line, sizeof line, "%s %s", head, t);
    if (u) (*env)->ReleaseStringUTFChars(env, url, u);
    (*env)->ReleaseStringUTFChars(env, text, t);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
                                               "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "fpdc"),
                                (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_bravano_port_FpActivity_nativeUpdateResult(
        JNIEnv *env, jobject self, jint code, jint build, jstring url, jstring text) {
    char head[64];
    snprintf(head, sizeof head, "update %d %d", code, build);
    say(env, head, url, text);
}

JNIEXPORT void JNICALL Java_com_bravano_port_FpActivity_nativeImportDone(
        JNIEnv *env, jobject self, jint ok, jstring text) {
    char head[32];
    snprintf(head, sizeof head, "import %d", ok);
    say(env, head, NULL, text);
}

JNIEXPORT void JNICALL Java_com_bravano_port_FpActivity_nativeImportProgress(
        JNIEnv *env, jobject self, jint ok, jstring text) {
    char head[32];
    snprintf(head, sizeof head, "progress %d", ok);
    say(env, head, NULL, text);
}
