/*
 * Stand-in for the native voice_dsp library that effects/SignalsmithProcessor.kt loads.
 * Its real C++ is not part of this repository; this small replacement does the same jobs:
 * a stereo reverb (mix, room size, decay time in seconds) and a look-ahead limiter
 * (input gain in dB, on/off, gain reduction in dB), on interleaved stereo float frames; and for
 * effects/OctaveProcessor.kt an octave shifter (one octave up or down, mixed with the dry signal).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define COMBS 4
#define ALLPASSES 2
#define CEILING 0.891f /* -1 dBFS */

static const float comb_ms[COMBS] = {29.7f, 37.1f, 41.1f, 43.7f};
static const float allpass_ms[ALLPASSES] = {5.0f, 1.7f};
static const float stereo_spread_ms = 0.5f;

typedef struct {
    float *buffer;
    int size, length, pos;
    float feedback, filter;
} line_t;

typedef struct {
    int rate, limiter;
    /* reverb */
    line_t comb[2][COMBS], allpass[2][ALLPASSES];
    float mix, room, decay;
    /* limiter */
    float *look;
    int look_size, look_pos;
    float drive, gain, release;
    int enabled;
} dsp_t;

static int frames_of(int rate, float ms) { return (int) (rate * ms / 1000.0f) + 1; }

static void line_init(line_t *line, int size) {
    line->buffer = calloc((size_t) size, sizeof(float));
    line->size = size;
    line->length = size;
    line->pos = 0;
    line->filter = 0.0f;
}

static void configure_reverb(dsp_t *d) {
    /* Room size scales the delay lengths between half and all of their buffer; each comb's
       feedback makes the level fall by 60 dB over the decay time. */
    float scale = 0.5f + 0.5f * d->room;
    for (int c = 0; c < 2; c++) {
        for (int i = 0; i < COMBS; i++) {
            line_t *line = &d->comb[c][i];
            line->length = (int) (line->size * scale);
            if (line->length < 1) line->length = 1;
            if (line->pos >= line->length) line->pos = 0;
            line->feedback = powf(10.0f, -3.0f * line->length / (d->decay * d->rate));
        }
    }
}

static float comb(line_t *line, float in) {
    float out = line->buffer[line->pos];
    line->filter = out * 0.7f + line->filter * 0.3f; /* damping of the highs */
    line->buffer[line->pos] = in + line->filter * line->feedback;
    if (++line->pos >= line->length) line->pos = 0;
    return out;
}

static float allpass(line_t *line, float in) {
    float delayed = line->buffer[line->pos];
    float out = delayed - 0.5f * in;
    line->buffer[line->pos] = in + 0.5f * delayed;
    if (++line->pos >= line->length) line->pos = 0;
    return out;
}

static void process_reverb(dsp_t *d, float *s, int frames) {
    if (d->mix <= 0.0f) return;
    for (int f = 0; f < frames; f++) {
        float input = (s[2 * f] + s[2 * f + 1]) * 0.5f * 0.25f;
        for (int c = 0; c < 2; c++) {
            float wet = 0.0f;
            for (int i = 0; i < COMBS; i++) wet += comb(&d->comb[c][i], input);
            for (int i = 0; i < ALLPASSES; i++) wet = allpass(&d->allpass[c][i], wet);
            s[2 * f + c] = s[2 * f + c] * (1.0f - d->mix) + wet * d->mix;
        }
    }
}

static void process_limiter(dsp_t *d, float *s, int frames) {
    float drive = d->enabled ? powf(10.0f, d->drive / 20.0f) : 1.0f;
    for (int f = 0; f < frames; f++) {
        float *slot = &d->look[2 * d->look_pos];
        float outL = slot[0], outR = slot[1];
        slot[0] = s[2 * f] * drive;
        slot[1] = s[2 * f + 1] * drive;
        if (++d->look_pos >= d->look_size) d->look_pos = 0;
        if (d->enabled) {
            /* The gain needed by the loudest sample still ahead is applied at once; it recovers
               with the release time. */
            float peak = 0.0f;
            for (int i = 0; i < d->look_size; i++) {
                float a = fabsf(d->look[2 * i]), b = fabsf(d->look[2 * i + 1]);
                if (a > peak) peak = a;
                if (b > peak) peak = b;
            }
            if (fabsf(outL) > peak) peak = fabsf(outL);
            if (fabsf(outR) > peak) peak = fabsf(outR);
            float target = peak > CEILING ? CEILING / peak : 1.0f;
            d->gain = target < d->gain ? target : target + (d->gain - target) * d->release;
            outL *= d->gain;
            outR *= d->gain;
        } else {
            d->gain = 1.0f;
        }
        s[2 * f] = outL;
        s[2 * f + 1] = outR;
    }
}

static void clear(dsp_t *d) {
    for (int c = 0; c < 2; c++) {
        for (int i = 0; i < COMBS; i++) {
            memset(d->comb[c][i].buffer, 0, sizeof(float) * (size_t) d->comb[c][i].size);
            d->comb[c][i].filter = 0.0f;
        }
        for (int i = 0; i < ALLPASSES; i++) memset(d->allpass[c][i].buffer, 0, sizeof(float) * (size_t) d->allpass[c][i].size);
    }
    if (d->look) memset(d->look, 0, sizeof(float) * 2 * (size_t) d->look_size);
    d->gain = 1.0f;
}

#define JNI(name) Java_ru_prirorio_voice_effects_SignalsmithProcessor_##name
#define DSP(handle) ((dsp_t *) (intptr_t) (handle))

JNIEXPORT jlong JNICALL JNI(nativeCreate)(JNIEnv *env, jobject self, jint rate, jboolean limiter) {
    dsp_t *d = calloc(1, sizeof(dsp_t));
    d->rate = rate;
    d->limiter = limiter;
    for (int c = 0; c < 2; c++) {
        for (int i = 0; i < COMBS; i++) line_init(&d->comb[c][i], frames_of(rate, comb_ms[i] + c * stereo_spread_ms));
        for (int i = 0; i < ALLPASSES; i++) line_init(&d->allpass[c][i], frames_of(rate, allpass_ms[i] + c * stereo_spread_ms));
    }
    d->mix = 0.0f;
    d->room = 0.5f;
    d->decay = 1.0f;
    configure_reverb(d);
    d->look_size = limiter ? frames_of(rate, 1.5f) : 0;
    d->look = limiter ? calloc(2 * (size_t) d->look_size, sizeof(float)) : NULL;
    d->release = expf(-1.0f / (rate * 0.1f));
    d->enabled = limiter;
    d->gain = 1.0f;
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL JNI(nativeClose)(JNIEnv *env, jobject self, jlong handle) {
    dsp_t *d = DSP(handle);
    for (int c = 0; c < 2; c++) {
        for (int i = 0; i < COMBS; i++) free(d->comb[c][i].buffer);
        for (int i = 0; i < ALLPASSES; i++) free(d->allpass[c][i].buffer);
    }
    free(d->look);
    free(d);
}

JNIEXPORT void JNICALL JNI(nativeSettings)(JNIEnv *env, jobject self, jlong handle, jfloat mix, jfloat room, jfloat decay) {
    dsp_t *d = DSP(handle);
    d->mix = mix < 0 ? 0 : mix > 1 ? 1 : mix;
    d->room = room < 0 ? 0 : room > 1 ? 1 : room;
    d->decay = decay < 0.05f ? 0.05f : decay;
    configure_reverb(d);
}

JNIEXPORT void JNICALL JNI(nativeLimiterSettings)(JNIEnv *env, jobject self, jlong handle, jfloat driveDb, jboolean enabled) {
    dsp_t *d = DSP(handle);
    d->drive = driveDb;
    d->enabled = d->limiter && enabled;
}

JNIEXPORT void JNICALL JNI(nativeReset)(JNIEnv *env, jobject self, jlong handle) { clear(DSP(handle)); }

JNIEXPORT void JNICALL JNI(nativeProcess)(JNIEnv *env, jobject self, jlong handle, jfloatArray samples, jint frames) {
    dsp_t *d = DSP(handle);
    jsize length = (*env)->GetArrayLength(env, samples);
    if (frames * 2 > length) frames = length / 2;
    float *s = (*env)->GetFloatArrayElements(env, samples, NULL);
    process_reverb(d, s, frames);
    if (d->limiter) process_limiter(d, s, frames);
    (*env)->ReleaseFloatArrayElements(env, samples, s, 0);
}

JNIEXPORT jint JNICALL JNI(nativeTail)(JNIEnv *env, jobject self, jlong handle) {
    dsp_t *d = DSP(handle);
    if (d->limiter || d->mix <= 0.0f) return 0;
    return (jint) (d->decay * d->rate) + d->comb[1][COMBS - 1].length;
}

JNIEXPORT jint JNICALL JNI(nativeLatency)(JNIEnv *env, jobject self, jlong handle) { return DSP(handle)->look_size; }

JNIEXPORT jfloat JNICALL JNI(nativeReduction)(JNIEnv *env, jobject self, jlong handle) {
    return -20.0f * log10f(DSP(handle)->gain);
}

/* Octave shifter: two read heads sweep a delay line at twice (up) or half (down) the speed it is
   written, each faded in and out with a sin^2 window so that one is at full level while the other
   jumps back. At the middle of its sweep a head lags the input by half a window: that is the
   latency, and the dry signal is delayed by as much so that both stay aligned. */
#define OCTAVE_WINDOW_MS 40.0f

typedef struct {
    float *ring; /* interleaved stereo, the last size frames of input */
    int size, pos, window, direction;
    float phase, mix;
} octave_t;

#define OCTAVE_JNI(name) Java_ru_prirorio_voice_effects_OctaveProcessor_##name
#define OCTAVE(handle) ((octave_t *) (intptr_t) (handle))

static float octave_read(octave_t *o, float delay, int channel) {
    float at = (float) o->pos - delay;
    while (at < 0.0f) at += (float) o->size;
    int i = (int) at;
    float frac = at - (float) i;
    int j = i + 1 < o->size ? i + 1 : 0;
    return o->ring[2 * i + channel] * (1.0f - frac) + o->ring[2 * j + channel] * frac;
}

JNIEXPORT jlong JNICALL OCTAVE_JNI(nativeCreate)(JNIEnv *env, jobject self, jint rate) {
    octave_t *o = calloc(1, sizeof(octave_t));
    o->window = frames_of(rate, OCTAVE_WINDOW_MS);
    o->size = o->window + 2;
    o->ring = calloc(2 * (size_t) o->size, sizeof(float));
    o->direction = 1;
    return (jlong) (intptr_t) o;
}

JNIEXPORT void JNICALL OCTAVE_JNI(nativeClose)(JNIEnv *env, jobject self, jlong handle) {
    free(OCTAVE(handle)->ring);
    free(OCTAVE(handle));
}

JNIEXPORT void JNICALL OCTAVE_JNI(nativeReset)(JNIEnv *env, jobject self, jlong handle) {
    octave_t *o = OCTAVE(handle);
    memset(o->ring, 0, sizeof(float) * 2 * (size_t) o->size);
    o->pos = 0;
    o->phase = 0.0f;
}

JNIEXPORT void JNICALL OCTAVE_JNI(nativeConfigure)(JNIEnv *env, jobject self, jlong handle, jint direction, jfloat mix) {
    octave_t *o = OCTAVE(handle);
    o->direction = direction < 0 ? -1 : 1;
    o->mix = mix < 0 ? 0 : mix > 1 ? 1 : mix;
}

JNIEXPORT jint JNICALL OCTAVE_JNI(nativeLatency)(JNIEnv *env, jobject self, jlong handle) { return OCTAVE(handle)->window / 2; }

JNIEXPORT void JNICALL OCTAVE_JNI(nativeProcess)(JNIEnv *env, jobject self, jlong handle, jfloatArray samples, jint frames) {
    octave_t *o = OCTAVE(handle);
    jsize length = (*env)->GetArrayLength(env, samples);
    if (frames * 2 > length) frames = length / 2;
    float *s = (*env)->GetFloatArrayElements(env, samples, NULL);
    float window = (float) o->window;
    /* A head's delay falls by one frame per frame going up (it reads twice as fast), and grows by
       half a frame going down. */
    float step = (o->direction > 0 ? 1.0f : 0.5f) / window;
    for (int f = 0; f < frames; f++) {
        o->ring[2 * o->pos] = s[2 * f];
        o->ring[2 * o->pos + 1] = s[2 * f + 1];
        for (int c = 0; c < 2; c++) {
            float wet = 0.0f;
            for (int head = 0; head < 2; head++) {
                float phase = o->phase + 0.5f * (float) head;
                if (phase >= 1.0f) phase -= 1.0f;
                float delay = o->direction > 0 ? window * (1.0f - phase) : window * phase;
                float fade = sinf((float) M_PI * phase);
                wet += octave_read(o, delay, c) * fade * fade;
            }
            float dry = octave_read(o, (float) (o->window / 2), c);
            s[2 * f + c] = dry * (1.0f - o->mix) + wet * o->mix;
        }
        if (++o->pos >= o->size) o->pos = 0;
        o->phase += step;
        if (o->phase >= 1.0f) o->phase -= 1.0f;
    }
    (*env)->ReleaseFloatArrayElements(env, samples, s, 0);
}
