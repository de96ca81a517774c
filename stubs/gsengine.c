/*
 * Stand-in for the native game engine (libgsengine), which is not part of this project and is not
 * rebuilt. It has every native method of com.welbelia.common.GameState and logs each call with
 * its arguments through android.util.Log, tag "gsengine", so that a run shows what reached the
 * engine. NewState gives a fresh handle that DestroyState frees, GetIntendedDisplaySize answers
 * 320x480, SetDeviceOrientation returns the orientation that it is given and the byte counters
 * answer 0. It plays no game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_com_welbelia_common_GameState_##name

static void logCall(JNIEnv *env, const char *format, ...)
{
	char message[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "gsengine");
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Logs a call whose one argument after the handle is a string. */
static void logStringCall(JNIEnv *env, const char *name, jlong state, jstring s)
{
	const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	logCall(env, "%s(%lld, %s)", name, (long long)state, chars ? chars : "null");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, s, chars);
}

jlong FN(NewState)(JNIEnv *env, jclass cls)
{
	jlong state = (jlong)(intptr_t)calloc(1, 16);
	logCall(env, "NewState() = %lld", (long long)state);
	return state;
}

void FN(Init)(JNIEnv *env, jclass cls, jlong state, jbyteArray data, jlong size, jstring path)
{
	jsize length = data ? (*env)->GetArrayLength(env, data) : -1;
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	logCall(env, "Init(%lld, %d bytes, %lld, %s)", (long long)state, (int)length, (long long)size, chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

void FN(LoadGame)(JNIEnv *env, jclass cls, jlong state, jstring file) { logStringCall(env, "LoadGame", state, file); }
void FN(KeyDown)(JNIEnv *env, jclass cls, jlong state, jstring key) { logStringCall(env, "KeyDown", state, key); }
void FN(KeyUp)(JNIEnv *env, jclass cls, jlong state, jstring key) { logStringCall(env, "KeyUp", state, key); }
void FN(SetShouldChangeToScene)(JNIEnv *env, jclass cls, jlong state, jstring scene) { logStringCall(env, "SetShouldChangeToScene", state, scene); }

void FN(RaiseExternalEvent)(JNIEnv *env, jclass cls, jlong state, jstring name, jobjectArray args, jint count)
{
	char list[512] = "";
	size_t used = 0;
	for (jint i = 0; args && i < count && i < (*env)->GetArrayLength(env, args); i++) {
		jstring arg = (jstring)(*env)->GetObjectArrayElement(env, args, i);
		const char *chars = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
		used += snprintf(list + used, used < sizeof list ? sizeof list - used : 0, "%s\"%s\"", i ? ", " : "", chars ? chars : "null");
		if (chars)
			(*env)->ReleaseStringUTFChars(env, arg, chars);
		(*env)->DeleteLocalRef(env, arg);
	}
	const char *event = (*env)->GetStringUTFChars(env, name, NULL);
	logCall(env, "RaiseExternalEvent(%lld, %s, [%s], %d)", (long long)state, event, list, (int)count);
	(*env)->ReleaseStringUTFChars(env, name, event);
}

jintArray FN(GetIntendedDisplaySize)(JNIEnv *env, jclass cls, jlong state)
{
	jint size[2] = {320, 480};
	jintArray result = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, result, 0, 2, size);
	logCall(env, "GetIntendedDisplaySize(%lld) = 320x480", (long long)state);
	return result;
}

jlong FN(TotalBytesUsed)(JNIEnv *env, jclass cls, jlong state) { logCall(env, "TotalBytesUsed(%lld) = 0", (long long)state); return 0; }
jlong FN(ImageBytesUsed)(JNIEnv *env, jclass cls) { logCall(env, "ImageBytesUsed() = 0"); return 0; }
jlong FN(SoundBytesUsed)(JNIEnv *env, jclass cls) { logCall(env, "SoundBytesUsed() = 0"); return 0; }

void FN(DestroyState)(JNIEnv *env, jclass cls, jlong state)
{
	logCall(env, "DestroyState(%lld)", (long long)state);
	free((void *)(intptr_t)state);
}

void FN(Reset)(JNIEnv *env, jclass cls, jlong state) { logCall(env, "Reset(%lld)", (long long)state); }
void FN(Play)(JNIEnv *env, jclass cls, jlong state) { logCall(env, "Play(%lld)", (long long)state); }
void FN(Stop)(JNIEnv *env, jclass cls, jlong state) { logCall(env, "Stop(%lld)", (long long)state); }
void FN(Pause)(JNIEnv *env, jclass cls, jlong state) { logCall(env, "Pause(%lld)", (long long)state); }
void FN(Update)(JNIEnv *env, jclass cls, jlong state, jfloat dt) { logCall(env, "Update(%lld, %g)", (long long)state, dt); }

void FN(Accelerated)(JNIEnv *env, jclass cls, jlong state, jfloat x, jfloat y, jfloat z)
{
	logCall(env, "Accelerated(%lld, %g, %g, %g)", (long long)state, x, y, z);
}

void FN(TouchDown)(JNIEnv *env, jclass cls, jlong state, jfloat x, jfloat y, jint id, jint count)
{
	logCall(env, "TouchDown(%lld, %g, %g, %d, %d)", (long long)state, x, y, (int)id, (int)count);
}

void FN(TouchUp)(JNIEnv *env, jclass cls, jlong state, jfloat x, jfloat y, jint id, jint count)
{
	logCall(env, "TouchUp(%lld, %g, %g, %d, %d)", (long long)state, x, y, (int)id, (int)count);
}

void FN(TouchMoved)(JNIEnv *env, jclass cls, jlong state, jfloat x, jfloat y, jint id)
{
	logCall(env, "TouchMoved(%lld, %g, %g, %d)", (long long)state, x, y, (int)id);
}

void FN(ImageAllocated)(JNIEnv *env, jclass cls, jint width, jint height)
{
	logCall(env, "ImageAllocated(%d, %d)", (int)width, (int)height);
}

jint FN(SetDeviceOrientation)(JNIEnv *env, jclass cls, jlong state, jint orientation, jint previous)
{
	logCall(env, "SetDeviceOrientation(%lld, %d, %d) = %d", (long long)state, (int)orientation, (int)previous, (int)orientation);
	return orientation;
}
