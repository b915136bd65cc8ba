/*
 * Stand-in for the game's native main library (libmain.so), which MainActivity loads first.
 * It holds the JNI side of com.beldelin.mypatch.MypatchHelper and com.beldelin.crash.CrashHandler.
 * No il2cpp exists here to patch, so InitPatch only reports what it was given.
 */
#include <jni.h>
#include <stdio.h>

#if defined(__aarch64__)
#define CPU_ABI "arm64-v8a"
#elif defined(__arm__)
#define CPU_ABI "armeabi-v7a"
#elif defined(__x86_64__)
#define CPU_ABI "x86_64"
#else
#define CPU_ABI "x86"
#endif

JNIEXPORT jstring JNICALL Java_com_beldelin_mypatch_MypatchHelper_GetCpuArch(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, CPU_ABI);
}

static void print_string(JNIEnv *env, const char *name, jstring value)
{
	const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	fprintf(stderr, " %s=%s", name, text ? text : "(null)");
	if (text)
		(*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_com_beldelin_mypatch_MypatchHelper_InitPatch(JNIEnv *env, jobject self, jstring version, jstring appdir, jstring extdir)
{
	fprintf(stderr, "libmain InitPatch:");
	print_string(env, "version", version);
	print_string(env, "appdir", appdir);
	print_string(env, "extdir", extdir);
	fprintf(stderr, "\n");
	fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_beldelin_crash_CrashHandler_makeNativeCrash(JNIEnv *env, jclass cls)
{
	volatile int *nowhere = NULL;
	*nowhere = 1; /* SIGSEGV */
}

JNIEXPORT jstring JNICALL Java_com_beldelin_crash_CrashHandler_getJniVersion(JNIEnv *env, jclass cls)
{
	char text[32];
	jint version = (*env)->GetVersion(env);
	snprintf(text, sizeof text, "%d.%d", (int)(version >> 16), (int)(version & 0xffff));
	return (*env)->NewStringUTF(env, text);
}
