/*
 * Stand-in for the game's native engine (libLEGO_Pixel_Mobile.so): every native method that the
 * Java side calls, in Fusion and GameGLSurfaceView. Each call prints one line
 * "engine: name(args)" on stdout and, when the environment variable ENGINE_LOG names a file,
 * appends the same line there. Values are returned plainly; there is no game behind it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void elog(const char *fmt, ...)
{
	char line[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	printf("engine: %s\n", line);
	fflush(stdout);
	const char *path = getenv("ENGINE_LOG");
	if (path && *path) {
		FILE *f = fopen(path, "a");
		if (f) {
			fprintf(f, "engine: %s\n", line);
			fclose(f);
		}
	}
}

/* Logs name("s") for a Java string argument. */
static void elogString(JNIEnv *env, const char *name, jstring s)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	elog("%s(\"%s\")", name, c ? c : "null");
	if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define FUSION(name) Java_com_synotra_LEGOgame_Fusion_##name
#define VIEW(name) Java_com_synotra_LEGOgame_GameGLSurfaceView_##name

JNIEXPORT jboolean JNICALL FUSION(nativeBackButtonPressed)(JNIEnv *env, jclass c)
{
	elog("nativeBackButtonPressed()");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FUSION(nativeControllerSetData)(JNIEnv *env, jclass c, jint controller, jint buttons, jfloat x, jfloat y)
{
	elog("nativeControllerSetData(%d, %d, %.3f, %.3f)", controller, buttons, x, y);
}

JNIEXPORT void JNICALL FUSION(nativeInitializeAssetManager)(JNIEnv *env, jclass c, jobject assets)
{
	elog("nativeInitializeAssetManager(%s)", assets ? "AssetManager" : "null");
}

JNIEXPORT void JNICALL FUSION(nativeSetAlertDialogResponse)(JNIEnv *env, jclass c, jint response)
{
	elog("nativeSetAlertDialogResponse(%d)", response);
}

JNIEXPORT void JNICALL FUSION(nativeSetAudioOutputBufferSize)(JNIEnv *env, jclass c, jint size)
{
	elog("nativeSetAudioOutputBufferSize(%d)", size);
}

JNIEXPORT void JNICALL FUSION(nativeSetWritePath)(JNIEnv *env, jclass c, jstring s)
{
	elogString(env, "nativeSetWritePath", s);
}

JNIEXPORT void JNICALL FUSION(nativeSetSavePath)(JNIEnv *env, jclass c, jstring s)
{
	elogString(env, "nativeSetSavePath", s);
}

JNIEXPORT void JNICALL FUSION(nativeSetCachePath)(JNIEnv *env, jclass c, jstring s)
{
	elogString(env, "nativeSetCachePath", s);
}

JNIEXPORT void JNICALL FUSION(nativeSetCommandLine)(JNIEnv *env, jclass c, jstring s)
{
	elogString(env, "nativeSetCommandLine", s);
}

JNIEXPORT void JNICALL FUSION(nativeSetDeviceStrings)(JNIEnv *env, jclass c, jstring model, jstring product, jstring maker, jstring hardware)
{
	jstring all[4] = { model, product, maker, hardware };
	const char *s[4];
	for (int i = 0; i < 4; i++)
		s[i] = all[i] ? (*env)->GetStringUTFChars(env, all[i], NULL) : "null";
	elog("nativeSetDeviceStrings(\"%s\", \"%s\", \"%s\", \"%s\")", s[0], s[1], s[2], s[3]);
	for (int i = 0; i < 4; i++)
		if (all[i]) (*env)->ReleaseStringUTFChars(env, all[i], s[i]);
}

#define TOUCH(name) \
JNIEXPORT void JNICALL FUSION(name)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y, jfloat pressure) \
{ \
	elog(#name "(%d, %.1f, %.1f, %.2f)", id, x, y, pressure); \
}
TOUCH(nativeTouchEventGestureStart)
TOUCH(nativeTouchEventGestureEnd)
TOUCH(nativeTouchEventDown)
TOUCH(nativeTouchEventUp)
TOUCH(nativeTouchEventMove)

JNIEXPORT void JNICALL FUSION(nativeTouchEventCancelAll)(JNIEnv *env, jclass c)
{
	elog("nativeTouchEventCancelAll()");
}

JNIEXPORT void JNICALL FUSION(addAPKEntry)(JNIEnv *env, jclass c, jstring apk, jstring name, jlong size, jlong offset)
{
	const char *a = (*env)->GetStringUTFChars(env, apk, NULL);
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	elog("addAPKEntry(\"%s\", \"%s\", %lld, %lld)", a, n, (long long) size, (long long) offset);
	(*env)->ReleaseStringUTFChars(env, apk, a);
	(*env)->ReleaseStringUTFChars(env, name, n);
}

/* Prints the file, then each entry: name, data offset and compressed length. */
JNIEXPORT void JNICALL FUSION(addOBBEntriesToFusion)(JNIEnv *env, jclass c, jstring file, jobjectArray entries)
{
	jsize count = entries ? (*env)->GetArrayLength(env, entries) : 0;
	const char *f = (*env)->GetStringUTFChars(env, file, NULL);
	elog("addOBBEntriesToFusion(\"%s\", %d entries)", f, count);
	for (jsize i = 0; i < count; i++) {
		jobject e = (*env)->GetObjectArrayElement(env, entries, i);
		jclass ec = (*env)->GetObjectClass(env, e);
		jstring name = (*env)->GetObjectField(env, e, (*env)->GetFieldID(env, ec, "name", "Ljava/lang/String;"));
		jlong offset = (*env)->GetLongField(env, e, (*env)->GetFieldID(env, ec, "offset", "J"));
		jlong length = (*env)->GetLongField(env, e, (*env)->GetFieldID(env, ec, "length", "J"));
		const char *n = (*env)->GetStringUTFChars(env, name, NULL);
		elog("  obb entry \"%s\" in \"%s\" offset %lld length %lld", n, f, (long long) offset, (long long) length);
		(*env)->ReleaseStringUTFChars(env, name, n);
		(*env)->DeleteLocalRef(env, e);
		(*env)->DeleteLocalRef(env, ec);
	}
	(*env)->ReleaseStringUTFChars(env, file, f);
}

JNIEXPORT void JNICALL VIEW(nativeInit)(JNIEnv *env, jclass c, jobject config, jobject activity)
{
	elog("nativeInit(%s, %s)", config ? "EGLConfig" : "null", activity ? "Activity" : "null");
}

JNIEXPORT void JNICALL VIEW(nativeResize)(JNIEnv *env, jclass c, jint w, jint h)
{
	elog("nativeResize(%d, %d)", w, h);
}

JNIEXPORT void JNICALL VIEW(nativeRender)(JNIEnv *env, jclass c)
{
	elog("nativeRender()");
}

JNIEXPORT void JNICALL VIEW(nativePause)(JNIEnv *env, jclass c)
{
	elog("nativePause()");
}

JNIEXPORT void JNICALL VIEW(nativeResume)(JNIEnv *env, jclass c)
{
	elog("nativeResume()");
}

JNIEXPORT void JNICALL VIEW(nativeWindowFocusChanged)(JNIEnv *env, jclass c, jboolean focus)
{
	elog("nativeWindowFocusChanged(%s)", focus ? "true" : "false");
}

JNIEXPORT void JNICALL VIEW(nativeUpdateMovieInfo)(JNIEnv *env, jclass c, jboolean playing, jint position)
{
	elog("nativeUpdateMovieInfo(%s, %d)", playing ? "true" : "false", position);
}
