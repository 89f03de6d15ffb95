/*
 * Stand-in for the native navigation engine (libigo_jni, Config.libName). It is not the engine:
 * it answers the native methods that the Java side declares and calls, so that the Java side
 * runs. It creates channels when asked, takes every chunk it is offered and logs it through
 * android.util.Log under the tag "engine", sends nothing on its own, answers the unblock request
 * by calling the channel back, and stats block devices.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>

static void engineLog(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_com_cyvotor_igo_javaclient_connectivity_Logger_logNative(
        JNIEnv *env, jclass cls, jstring text, jint level)
{
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    fprintf(stderr, "engine log %d: %s\n", (int) level, s);
    (*env)->ReleaseStringUTFChars(env, text, s);
}

JNIEXPORT void JNICALL Java_com_cyvotor_igo_javaclient_connectivity_AoaBtChannelCreator_createChannelNative(
        JNIEnv *env, jobject creator, jlong handle, jobject usbInfo, jobject btInfo)
{
    jclass cls = (*env)->FindClass(env, "com/cyvotor/igo/javaclient/connectivity/AoaBtChannel");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, cls, "getInstance",
            "(JLjava/lang/Object;Ljava/lang/Object;)Lcom/cyvotor/igo/javaclient/connectivity/AoaBtChannel;");
    jobject channel = (*env)->CallStaticObjectMethod(env, cls, getInstance, handle, usbInfo, btInfo);
    if ((*env)->ExceptionCheck(env))
        return;
    engineLog(env, channel != NULL ? "channel created" : "no channel created");
}

JNIEXPORT jboolean JNICALL Java_com_cyvotor_igo_javaclient_connectivity_AoaBtChannelCreator_wasLastExitRegularNative(
        JNIEnv *env, jobject creator, jlong handle)
{
    /* the stand-in has no earlier run */
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_cyvotor_igo_javaclient_connectivity_AoaBtChannel_onCanReadNative(
        JNIEnv *env, jobject channel, jlong handle)
{
    jclass cls = (*env)->GetObjectClass(env, channel);
    jmethodID read = (*env)->GetMethodID(env, cls, "read", "(I)[B");
    jbyteArray chunk = (jbyteArray) (*env)->CallObjectMethod(env, channel, read, (jint) 512);
    if ((*env)->ExceptionCheck(env) || chunk == NULL)
        return;
    jsize n = (*env)->GetArrayLength(env, chunk);
    jbyte *bytes = (*env)->GetByteArrayElements(env, chunk, NULL);
    char text[32 + 3 * 512];
    int len = snprintf(text, sizeof text, "received %d bytes:", (int) n);
    for (jsize k = 0; k < n; k++)
        len += snprintf(text + len, sizeof text - len, " %02x", (unsigned char) bytes[k]);
    (*env)->ReleaseByteArrayElements(env, chunk, bytes, JNI_ABORT);
    engineLog(env, text);
}

JNIEXPORT void JNICALL Java_com_cyvotor_igo_javaclient_connectivity_AoaBtChannel_onCanWriteNative(
        JNIEnv *env, jobject channel, jlong handle)
{
    engineLog(env, "can write");
}

JNIEXPORT void JNICALL Java_com_cyvotor_igo_javaclient_connectivity_AoaBtChannel_onClosedNative(
        JNIEnv *env, jobject channel, jlong handle)
{
    engineLog(env, "channel closed");
}

JNIEXPORT void JNICALL Java_com_cyvotor_igo_javaclient_connectivity_AoaChannel_sendRequestForUnblockBlockingReadNative(
        JNIEnv *env, jobject channel, jlong handle)
{
    jclass cls = (*env)->GetObjectClass(env, channel);
    jmethodID send = (*env)->GetMethodID(env, cls, "sendRequestForUnblockBlockingRead", "()V");
    engineLog(env, "unblock request");
    (*env)->CallVoidMethod(env, channel, send);
}

JNIEXPORT void JNICALL Java_com_cyvotor_igo_javaclient_connectivity_AoaChannel_resumeNative(
        JNIEnv *env, jobject channel, jlong handle)
{
    engineLog(env, "resume");
}

JNIEXPORT void JNICALL Java_com_cyvotor_igo_javaclient_NNG_OnAudioFocusLoss(JNIEnv *env, jclass cls)
{
    engineLog(env, "audio focus lost");
}

JNIEXPORT jobject JNICALL Java_com_cyvotor_igo_javaclient_NNG_GetBlockDeviceMajMin(
        JNIEnv *env, jclass nng, jstring path)
{
    jclass cls = (*env)->FindClass(env, "com/cyvotor/igo/javaclient/NNG$MajMinNumbers");
    jobject numbers = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    if (stat(p, &st) == 0 && S_ISBLK(st.st_mode)) {
        (*env)->SetBooleanField(env, numbers, (*env)->GetFieldID(env, cls, "valid", "Z"), JNI_TRUE);
        (*env)->SetIntField(env, numbers, (*env)->GetFieldID(env, cls, "major", "I"), (jint) major(st.st_rdev));
        (*env)->SetIntField(env, numbers, (*env)->GetFieldID(env, cls, "minor", "I"), (jint) minor(st.st_rdev));
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return numbers;
}
