/*
 * Stand-in for the device's native library "audioapis" (libaudioapis.so), which on a phone talks
 * to the audio driver to set the input source of a call recording. No such driver exists here: this
 * library only keeps what it is sent, so that the app's recording code runs. It holds the natives
 * that the app calls: NativeFix.jniNativeInit and NativeFix.nativeSetCMD.
 */
#include <jni.h>
#include <string.h>

static int initialized = 0;
static jint last_cmd = -1;
static jint last_caller = 0;
static char last_param[256];

JNIEXPORT jint JNICALL
Java_com_ixvevex_nativelibs_callrecording_NativeFix_jniNativeInit(JNIEnv *env, jclass clazz)
{
    initialized = 1;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_ixvevex_nativelibs_callrecording_NativeFix_nativeSetCMD(JNIEnv *env, jclass clazz,
        jint cmd, jint caller, jstring param)
{
    const char *chars = (*env)->GetStringUTFChars(env, param, NULL);
    if (chars == NULL)
        return -1;
    strncpy(last_param, chars, sizeof(last_param) - 1);
    last_param[sizeof(last_param) - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, param, chars);
    last_cmd = cmd;
    last_caller = caller;
    return 0;
}
