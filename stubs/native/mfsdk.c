/*
 * Stand-in for the native library "mfsdk" used by com.dropbox.mfsdk.utils.Crypto.
 * makeKey() returns the signing key taken from the environment variable MFSDK_SIGN_KEY,
 * or an empty string when it is not set. No key is written in this file.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_dropbox_mfsdk_utils_Crypto_makeKey(JNIEnv *env, jclass clazz)
{
    (void) clazz;
    const char *key = getenv("MFSDK_SIGN_KEY");
    return (*env)->NewStringUTF(env, key != NULL ? key : "");
}
