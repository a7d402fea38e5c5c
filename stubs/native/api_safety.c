/*
 * Stand-in for the native library "api-safety" behind im.tower.plus.lib.safety.ApiSafety.
 * The real library hides its values; this one holds none. Each function returns a setting:
 * the Java system property "api.safety.<function>" if set, else the environment variable
 * "API_SAFETY_<FUNCTION>" (the name upper-cased), else "".
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring setting(JNIEnv *env, const char *name) {
    char key[64];
    snprintf(key, sizeof key, "api.safety.%s", name);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jobject value = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, key));
    if (value != NULL) {
        return (jstring) value;
    }
    char var[64] = "API_SAFETY_";
    size_t n = strlen(var);
    for (const char *c = name; *c && n < sizeof var - 1; c++) {
        var[n++] = (char) toupper((unsigned char) *c);
    }
    var[n] = '\0';
    const char *env_value = getenv(var);
    return (*env)->NewStringUTF(env, env_value != NULL ? env_value : "");
}

#define SETTING(fn) \
    JNIEXPORT jstring JNICALL Java_im_tower_plus_lib_safety_ApiSafety_##fn(JNIEnv *env, jobject self) { \
        return setting(env, #fn); \
    }

SETTING(x)
SETTING(y)
SETTING(avosId)
SETTING(avosKey)
SETTING(buglyId)
SETTING(gaTrackerId)
SETTING(gaTeamTrackerId)
