/*
 * Stand-in for libdatas_lib.so, the JNI library that EncryToken loads (not served): it gives the
 * stand-in server's own made-up token and keys, plain ASCII, not the real ones.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux stubs/native/datas_lib.c -o target/native/libdatas_lib.so
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jbyteArray bytes(JNIEnv *env, const char *text) {
	jsize len = (jsize) strlen(text);
	jbyteArray array = (*env)->NewByteArray(env, len);
	if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) text);
	return array;
}

JNIEXPORT jbyteArray JNICALL Java_tw_com_privaza_macauradio_controller_EncryToken_getToken(JNIEnv *env, jclass cls, jobject obj) {
	return bytes(env, "stand-in-server-token");
}

/* AES IV n: 16 bytes */
JNIEXPORT jbyteArray JNICALL Java_tw_com_privaza_macauradio_controller_EncryToken_getIV(JNIEnv *env, jclass cls, jint idx) {
	char text[17];
	snprintf(text, sizeof text, "stand-in-iv-%04u", (unsigned) idx % 10000u);
	return bytes(env, text);
}

/* AES-256 key n: 32 bytes */
JNIEXPORT jbyteArray JNICALL Java_tw_com_privaza_macauradio_controller_EncryToken_getKey(JNIEnv *env, jclass cls, jint idx) {
	char text[33];
	snprintf(text, sizeof text, "stand-in-key-%04u-32-bytes-long!", (unsigned) idx % 10000u);
	return bytes(env, text);
}

/* key n for the hiAuth fields: 32 bytes */
JNIEXPORT jbyteArray JNICALL Java_tw_com_privaza_macauradio_controller_EncryToken_getHiKey(JNIEnv *env, jclass cls, jint idx) {
	char text[33];
	snprintf(text, sizeof text, "stand-in-hikey-%02u-32-bytes-long!", (unsigned) idx % 100u);
	return bytes(env, text);
}
