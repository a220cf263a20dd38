/*
 * Stand-in for the device's native "dmcollector" library (libdmcollector.so), which no registry
 * serves: JNI for net.syvitor.milab.DmCollector. generateCustomPkt frames a custom message as one
 * packet the cellular logger appends to its log: a 0x7E start byte, the type 0xEE, the payload
 * length as two little-endian bytes, the payload (UTF-8), and a 0x7E end byte.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>

JNIEXPORT jbyteArray JNICALL
Java_net_syvitor_milab_DmCollector_generateCustomPkt(JNIEnv *env, jclass cls, jstring jpayload) {
    const char *payload = (*env)->GetStringUTFChars(env, jpayload, NULL);
    size_t len = strlen(payload);
    if (len > 0xFFFF) len = 0xFFFF;
    jsize total = (jsize) len + 5;
    jbyte *pkt = malloc(total);
    pkt[0] = 0x7E;
    pkt[1] = (jbyte) 0xEE;
    pkt[2] = (jbyte) (len & 0xFF);
    pkt[3] = (jbyte) (len >> 8);
    memcpy(pkt + 4, payload, len);
    pkt[total - 1] = 0x7E;
    (*env)->ReleaseStringUTFChars(env, jpayload, payload);
    jbyteArray result = (*env)->NewByteArray(env, total);
    (*env)->SetByteArrayRegion(env, result, 0, total, pkt);
    free(pkt);
    return result;
}
