/*
 * Stand-in for libquaroro-jni: the library's entry and its interface version.
 */
#include "quaroro_jni.h"

JavaVM *qj_vm;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	qj_vm = vm;
	return JNI_VERSION_1_6;
}

JNIEnv *qj_env(void)
{
	JNIEnv *env = NULL;
	if ((*qj_vm)->GetEnv(qj_vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		(*qj_vm)->AttachCurrentThread(qj_vm, (void **)&env, NULL);
	return env;
}

JNIEXPORT jstring JNICALL Java_com_quaroro_acisionsdk_impl_NDK_getInterfaceVersionNDK(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "3");
}
