/*
 * Stand-in for the Motorola XT720's camera-LED driver library "XT720Library" (a device, not rebuilt):
 * it drives no LED, it only keeps the state that was set last so that FlashXT720Api can read it back.
 */
#include <jni.h>

static jchar state = '0';

JNIEXPORT jstring JNICALL Java_com_evbevex_afroid_FlashXT720Api_setFlashFromJni(JNIEnv *env, jobject self, jchar flashstate)
{
	state = flashstate;
	return (*env)->NewStringUTF(env, state == '1' ? "LED on" : "LED off");
}

JNIEXPORT jchar JNICALL Java_com_evbevex_afroid_FlashXT720Api_getStateFromJni(JNIEnv *env, jobject self)
{
	return state;
}
