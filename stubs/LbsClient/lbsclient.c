/*
 * Stand-in for the native library "LbsClient" that NativeMapEngine loads (no registry serves the real one).
 * It holds the engine's four native methods and keeps what they are given: the engine object from
 * attachCallback and the probes from attachProbe (as global references), and whether the client runs.
 * It reports nothing back: the engine has no member beyond MapEngine's through which native code could.
 * Built into target/native/libLbsClient.so by scripts/build-native.sh.
 */
#include <jni.h>
#include <stdlib.h>
#include "velledor_lbs_sdk_core_NativeMapEngine.h"

static jobject callback = NULL;
static jobject *probes = NULL;
static int probeCount = 0;
static int running = 0;

JNIEXPORT void JNICALL Java_velledor_lbs_sdk_core_NativeMapEngine_attachCallback(JNIEnv *env, jobject self, jobject instance) {
    if (callback != NULL) {
        (*env)->DeleteGlobalRef(env, callback);
    }
    callback = instance == NULL ? NULL : (*env)->NewGlobalRef(env, instance);
}

JNIEXPORT void JNICALL Java_velledor_lbs_sdk_core_NativeMapEngine_attachProbe(JNIEnv *env, jobject self, jobject probe) {
    jobject *grown = realloc(probes, (probeCount + 1) * sizeof(jobject));
    if (grown == NULL) {
        return;
    }
    probes = grown;
    probes[probeCount++] = (*env)->NewGlobalRef(env, probe);
}

JNIEXPORT void JNICALL Java_velledor_lbs_sdk_core_NativeMapEngine_nativeStart(JNIEnv *env, jobject self) {
    running = 1;
}

JNIEXPORT void JNICALL Java_velledor_lbs_sdk_core_NativeMapEngine_nativeStop(JNIEnv *env, jobject self) {
    running = 0;
}
