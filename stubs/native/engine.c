/* Stand-in for the game engine's native side: it receives GooglePlay's three notifications and
   logs each as one line under the tag "Engine", where the example and the tests read them. */

#include <jni.h>
#include <stdio.h>

/*==========================================================================*/

static void logLine(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");

    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"),
        (*env)->NewStringUTF(env, line));
}

/*==========================================================================*/

JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnected(JNIEnv *env, jobject self)
{
    logLine(env, "connected");
}

/*==========================================================================*/

JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnectionFailed(JNIEnv *env,
    jobject self, jstring err)
{
    char line[512];
    const char *text = (*env)->GetStringUTFChars(env, err, NULL);

    snprintf(line, sizeof(line), "connection failed: %s", text);
    (*env)->ReleaseStringUTFChars(env, err, text);
    logLine(env, line);
}

/*==========================================================================*/

JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnectionCancel(JNIEnv *env, jobject self)
{
    logLine(env, "connection cancelled");
}
