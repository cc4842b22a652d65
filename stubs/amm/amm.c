/*
 * Stand-in for the native navigation engine "amm" (libamm.so), which is not available here.
 * It is not the engine: it implements only the natives of com.brimedor.radarstop.cpp.Call and
 * com.brimedor.radarstop.util.MediaPlayer.completed so that the app's Java side can run.
 * Every call it receives is written as one line ("name arg arg ...") to the file named by the
 * AMM_LOG environment variable, or to standard error when that is not set.
 * loop() blocks until signalExit(); getViewBits() hands out a one-colour frame of the size last
 * given to setViewSize() (null before any size was set).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FRAME_COLOUR ((jint)0xFF1E5AA0)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t exit_cond = PTHREAD_COND_INITIALIZER;
static int initialized = 0, exit_requested = 0, view_w = 0, view_h = 0;

static void record(const char *fmt, ...)
{
	va_list ap;
	const char *path = getenv("AMM_LOG");
	pthread_mutex_lock(&lock);
	FILE *f = path ? fopen(path, "a") : stderr;
	if (f) {
		va_start(ap, fmt);
		vfprintf(f, fmt, ap);
		va_end(ap);
		fputc('\n', f);
		if (f != stderr) fclose(f); else fflush(f);
	}
	pthread_mutex_unlock(&lock);
}

static void record_string(JNIEnv *env, const char *name, jint id, jstring s)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	if (id >= 0) record("%s %d %s", name, id, c ? c : "null");
	else record("%s %s", name, c ? c : "null");
	if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define CALL(ret, name) JNIEXPORT ret JNICALL Java_com_brimedor_radarstop_cpp_Call_##name

CALL(jint, init)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	initialized = 1;
	exit_requested = 0;
	pthread_mutex_unlock(&lock);
	record("init");
	return 0;
}

CALL(jint, initialized)(JNIEnv *env, jclass cls) { return initialized; }

CALL(void, signalPause)(JNIEnv *env, jclass cls) { record("signalPause"); }

CALL(void, signalResume)(JNIEnv *env, jclass cls) { record("signalResume"); }

CALL(void, setViewSize)(JNIEnv *env, jclass cls, jint w, jint h)
{
	pthread_mutex_lock(&lock);
	view_w = w;
	view_h = h;
	pthread_mutex_unlock(&lock);
	record("setViewSize %d %d", w, h);
}

CALL(void, pris)(JNIEnv *env, jclass cls, jint min_width) { record("pris %d", min_width); }

CALL(jintArray, getViewBits)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	jsize n = view_w > 0 && view_h > 0 ? view_w * view_h : 0;
	pthread_mutex_unlock(&lock);
	record("getViewBits %d", n);
	if (n == 0) return NULL;
	jintArray bits = (*env)->NewIntArray(env, n);
	jint *p = bits ? (*env)->GetIntArrayElements(env, bits, NULL) : NULL;
	if (!p) return bits;
	for (jsize i = 0; i < n; ++i) p[i] = FRAME_COLOUR;
	(*env)->ReleaseIntArrayElements(env, bits, p, 0);
	return bits;
}

CALL(jint, keyPress)(JNIEnv *env, jclass cls, jint code, jint x, jint y)
{
	record("keyPress %d %d %d", code, x, y);
	return 0;
}

CALL(jint, keyRelease)(JNIEnv *env, jclass cls, jint code, jint x, jint y)
{
	record("keyRelease %d %d %d", code, x, y);
	return 0;
}

CALL(jint, hardwareKeyPress)(JNIEnv *env, jclass cls, jint key)
{
	record("hardwareKeyPress %d", key);
	return 0;
}

CALL(jint, hardwareKeyRelease)(JNIEnv *env, jclass cls, jint key)
{
	record("hardwareKeyRelease %d", key);
	return 0;
}

CALL(jint, motionEvent)(JNIEnv *env, jclass cls, jint type, jint a, jint b)
{
	record("motionEvent %d %d %d", type, a, b);
	return 0;
}

CALL(jint, sendLocationEvent)(JNIEnv *env, jclass cls, jint type, jstring loc)
{
	record_string(env, "sendLocationEvent", type, loc);
	return 0;
}

CALL(jint, sendBatteryStatus)(JNIEnv *env, jclass cls, jint level, jint scale, jint present, jint plugged)
{
	record("sendBatteryStatus %d %d %d %d", level, scale, present, plugged);
	return 0;
}

CALL(jint, signalExit)(JNIEnv *env, jclass cls)
{
	record("signalExit");
	pthread_mutex_lock(&lock);
	exit_requested = 1;
	pthread_cond_broadcast(&exit_cond);
	pthread_mutex_unlock(&lock);
	return 0;
}

CALL(jint, loop)(JNIEnv *env, jclass cls, jstring cmdline)
{
	record_string(env, "loop", -1, cmdline);
	pthread_mutex_lock(&lock);
	while (!exit_requested)
		pthread_cond_wait(&exit_cond, &lock);
	pthread_mutex_unlock(&lock);
	record("loop returned");
	return 0;
}

JNIEXPORT void JNICALL Java_com_brimedor_radarstop_util_MediaPlayer_completed(JNIEnv *env, jclass cls, jlong handle)
{
	record("completed %lld", (long long)handle);
}
