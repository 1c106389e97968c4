/*
 * Stand-in for the native library libDalrino_NuOneCodec (not served by any registry here), for the
 * four native methods of com.dalrino.NuOneCodec. No audio codec is rebuilt: a "frame" is passed
 * through byte for byte into the destination buffer, and the rest of the destination is silence
 * (zero bytes). The build compiles it with gcc and the JDK's JNI headers.
 */
#include <jni.h>
#include <string.h>

static jshort buffer_size = 320;

static void pass_through(JNIEnv *env, jbyteArray src, jbyteArray dst) {
	jsize n = (*env)->GetArrayLength(env, src);
	jsize m = (*env)->GetArrayLength(env, dst);
	jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
	jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
	jsize count = n < m ? n : m;
	memcpy(d, s, count);
	memset(d + count, 0, m - count);
	(*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, dst, d, 0);
}

JNIEXPORT void JNICALL Java_com_dalrino_NuOneCodec_EncodeInitial(JNIEnv *env, jobject self, jshort size) {
	buffer_size = size;
}

JNIEXPORT void JNICALL Java_com_dalrino_NuOneCodec_DecodeInitial(JNIEnv *env, jobject self, jshort size) {
	buffer_size = size;
}

JNIEXPORT void JNICALL Java_com_dalrino_NuOneCodec_EncodeProcess(JNIEnv *env, jobject self, jbyteArray src, jbyteArray dst) {
	pass_through(env, src, dst);
}

JNIEXPORT void JNICALL Java_com_dalrino_NuOneCodec_DecodeProcess(JNIEnv *env, jobject self, jbyteArray src, jbyteArray dst) {
	pass_through(env, src, dst);
}
