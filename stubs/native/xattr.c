/*
 * Stand-in for the device's native "xattr" library (libxattr.so), which no registry serves:
 * JNI for net.syvitor.milab.XAttrNative over the real getxattr(2)/setxattr(2).
 * An absent attribute reads as null; any other failure throws java.io.IOException.
 */
#include <jni.h>
#include <errno.h>
#include <string.h>
#include <stdlib.h>
#include <stdio.h>
#include <sys/xattr.h>

static void throw_io(JNIEnv *env, const char *what, const char *path) {
    char msg[512];
    snprintf(msg, sizeof msg, "%s %s: %s", what, path, strerror(errno));
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls) (*env)->ThrowNew(env, cls, msg);
}

JNIEXPORT jstring JNICALL
Java_net_syvitor_milab_XAttrNative_getxattr(JNIEnv *env, jclass cls, jstring jpath, jstring jname) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    jstring result = NULL;
    ssize_t len = getxattr(path, name, NULL, 0);
    if (len >= 0) {
        char *buf = malloc(len + 1);
        len = getxattr(path, name, buf, len);
        if (len >= 0) {
            buf[len] = '\0';
            result = (*env)->NewStringUTF(env, buf);
        } else {
            throw_io(env, "getxattr", path);
        }
        free(buf);
    } else if (errno != ENODATA) {
        throw_io(env, "getxattr", path);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return result;
}

JNIEXPORT void JNICALL
Java_net_syvitor_milab_XAttrNative_setxattr(JNIEnv *env, jclass cls, jstring jpath, jstring jname, jstring jvalue) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *value = jvalue ? (*env)->GetStringUTFChars(env, jvalue, NULL) : "";
    if (setxattr(path, name, value, strlen(value), 0) != 0)
        throw_io(env, "setxattr", path);
    if (jvalue) (*env)->ReleaseStringUTFChars(env, jvalue, value);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    (*env)->ReleaseStringUTFChars(env, jname, name);
}
