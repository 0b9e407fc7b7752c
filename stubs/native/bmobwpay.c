/* Stand-in for the native payment core libbmobwpay.so. When BP loads it, it hands BP the Java
 * stand-in paycore.PayCore.invoke as BP.Met and marks setup as finished (CurrentStep 100). */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		return JNI_ERR;
	}
	jclass bp = (*env)->FindClass(env, "c/b/BP");
	jclass core = (*env)->FindClass(env, "paycore/PayCore");
	if (bp == NULL || core == NULL) {
		return JNI_ERR;
	}
	jmethodID invoke = (*env)->GetStaticMethodID(env, core, "invoke", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
	if (invoke == NULL) {
		return JNI_ERR;
	}
	jobject met = (*env)->ToReflectedMethod(env, core, invoke, JNI_TRUE);
	(*env)->SetStaticObjectField(env, bp, (*env)->GetStaticFieldID(env, bp, "Met", "Ljava/lang/Object;"), met);
	(*env)->SetStaticIntField(env, bp, (*env)->GetStaticFieldID(env, bp, "CurrentStep", "I"), 100);
	return JNI_VERSION_1_6;
}
