/*
 * Stand-in for libDongleHandler, the audio modem of the SMT-M220 audio-jack dongle driven by
 * com.talvono.dranodex.handler.DongleHandler. It keeps the settings the Java side gives it, turns a
 * command into stereo PCM16 (each byte as a start bit, eight data bits low first and a stop bit,
 * ten frames of +/-16000 per bit, after an idle lead-in), and decodes no dongle answer: jniScanData
 * finds no packet, so no event, result, count or data is ever reported.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_talvono_dranodex_handler_DongleHandler_##name
#define FRAMES_PER_BIT 10
#define LEAD_BITS 40

static jint micRate = 44100, noiseLevel = 0, event = 0, result = 0, count = 0;

JNIEXPORT jint JNICALL FN(GetBatteryLevel)(JNIEnv *env, jclass c) { return -1; }
JNIEXPORT void JNICALL FN(CleanData)(JNIEnv *env, jclass c) { }
JNIEXPORT jint JNICALL FN(GetResult)(JNIEnv *env, jclass c) { return result; }
JNIEXPORT jint JNICALL FN(GetCount)(JNIEnv *env, jclass c) { return count; }
JNIEXPORT jint JNICALL FN(GetEvent)(JNIEnv *env, jclass c) { return event; }
JNIEXPORT jint JNICALL FN(ClearEvent)(JNIEnv *env, jclass c) { event = 0; return 0; }
JNIEXPORT jint JNICALL FN(jniScanData)(JNIEnv *env, jclass c, jshortArray buffer, jint length) { return 0; }
JNIEXPORT jbyte JNICALL FN(IsAckRequest)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jbyteArray JNICALL FN(GetDummyData)(JNIEnv *env, jclass c) { return NULL; }
JNIEXPORT jbyteArray JNICALL FN(GetData)(JNIEnv *env, jclass c) { return NULL; }
JNIEXPORT void JNICALL FN(jniSetDummyCount)(JNIEnv *env, jclass c, jint cnt) { }
JNIEXPORT void JNICALL FN(jniSetPacketType)(JNIEnv *env, jobject o, jint type) { }
JNIEXPORT void JNICALL FN(jniSetDecodeType)(JNIEnv *env, jclass c, jbyte type) { }
JNIEXPORT void JNICALL FN(setOsVersion)(JNIEnv *env, jclass c, jint os) { }
JNIEXPORT void JNICALL FN(setForce)(JNIEnv *env, jclass c, jint level, jint duration, jint next) { }
JNIEXPORT jstring JNICALL FN(GetVersion)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "stand-in 1.0"); }
JNIEXPORT jint JNICALL FN(SetMicRate)(JNIEnv *env, jclass c, jint rate) { micRate = rate; return micRate; }
JNIEXPORT void JNICALL FN(setNoiseLevel)(JNIEnv *env, jclass c, jint level) { noiseLevel = level; }
JNIEXPORT jshort JNICALL FN(getNoiseLevel)(JNIEnv *env, jclass c) { return (jshort) noiseLevel; }

JNIEXPORT void JNICALL FN(jniSetParameter)(JNIEnv *env, jclass c, jstring model, jint noise, jint sampling,
        jint discard, jint noiseR) {
    noiseLevel = noise;
    micRate = sampling;
}

static jbyte *putBit(jbyte *out, int bit) {
    short level = bit ? 16000 : -16000;
    for (int i = 0; i < FRAMES_PER_BIT * 2; i++) { /* two channels per frame */
        *out++ = (jbyte) (level & 0xFF);
        *out++ = (jbyte) (level >> 8);
    }
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(jniGetSendData)(JNIEnv *env, jclass c, jbyte cmd, jbyteArray cmddata, jint size) {
    int bytes = 1 + size, bits = LEAD_BITS + bytes * 10;
    jint pcmLength = bits * FRAMES_PER_BIT * 4;
    jbyte *pcm = malloc(pcmLength), *out = pcm;
    jbyte *data = size > 0 ? (*env)->GetByteArrayElements(env, cmddata, NULL) : NULL;
    for (int i = 0; i < LEAD_BITS; i++) out = putBit(out, 1);
    for (int n = 0; n < bytes; n++) {
        unsigned char b = (unsigned char) (n == 0 ? cmd : data[n - 1]);
        out = putBit(out, 0);
        for (int i = 0; i < 8; i++) out = putBit(out, (b >> i) & 1);
        out = putBit(out, 1);
    }
    if (data != NULL) (*env)->ReleaseByteArrayElements(env, cmddata, data, JNI_ABORT);
    jbyteArray ret = (*env)->NewByteArray(env, pcmLength);
    (*env)->SetByteArrayRegion(env, ret, 0, pcmLength, pcm);
    free(pcm);
    return ret;
}
