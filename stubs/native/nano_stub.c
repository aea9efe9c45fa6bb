/*
 * Stand-in for the vendor's native libraries, which are not available here: libnanoApp and
 * libnanoApp_jni (the dongle driver and voice codec behind NanoVoiceService) and the library
 * behind util.NdkTest. The build compiles this one file into all three.
 * - NanoOpen returns 0 (opened).
 * - NanoDecode takes the voice bytes and decodes nothing.
 * - NanoAesDecode has no key and decrypts nothing: it clears the output, so no dongle text is
 *   ever valid and DongleManager.checkDongle() stays refused.
 * - NdkTest.decrypt returns null: the hidden strings stay hidden.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_android_NanoAppSet_Service_NanoVoiceService_NanoOpen(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_android_NanoAppSet_Service_NanoVoiceService_NanoDecode(JNIEnv *env, jobject self,
                                                                 jbyteArray data, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_android_NanoAppSet_Service_NanoVoiceService_NanoAesDecode(JNIEnv *env, jclass cls,
                                                                    jbyteArray in, jint size,
                                                                    jbyteArray out) {
    jsize n = (*env)->GetArrayLength(env, out);
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++) {
        bytes[i] = 0;
    }
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
    return -1;
}

JNIEXPORT jstring JNICALL
Java_assistant_otvcloud_com_virtuallauncher_util_NdkTest_decrypt(JNIEnv *env, jclass cls,
                                                                 jstring text) {
    return NULL;
}
