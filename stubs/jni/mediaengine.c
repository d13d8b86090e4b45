/*
 * Stand-in for the native SIP/media engine's library (libmediaengine), which cannot be had here.
 * It provides only the native methods of valnorel.AudioPlaybackListener, the listener the
 * engine's audio playback reports to: ac() prepares the class once, ab() makes a listener the
 * one playback goes to, and the two AudioTrack callbacks keep the listener's playback position
 * and reset it when the track reaches its end marker. valnorel.NativeMediaApi loads it with
 * System.loadLibrary("mediaengine").
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jfieldID position_field; /* long AudioPlaybackListener.lastPlaybackPosition */
static jmethodID reset_method;  /* void AudioPlaybackListener.resetState() */
static jobject active_listener; /* global ref: the listener playback reports to */

/* The track's playback head in frames (an unsigned 32-bit count), or -1 if it cannot be read. */
static jlong head_position(JNIEnv *env, jobject track)
{
    jclass track_class;
    jmethodID method;
    jint position;

    if (track == NULL)
        return -1;
    track_class = (*env)->GetObjectClass(env, track);
    method = (*env)->GetMethodID(env, track_class, "getPlaybackHeadPosition", "()I");
    (*env)->DeleteLocalRef(env, track_class);
    if (method == NULL)
        return -1;
    position = (*env)->CallIntMethod(env, track, method);
    if ((*env)->ExceptionCheck(env))
        return -1;
    return (jlong)(uint32_t)position;
}

/* static void ac(): looks up the members the callbacks use; a missing one fails class init. */
JNIEXPORT void JNICALL Java_valnorel_AudioPlaybackListener_ac(JNIEnv *env, jclass cls)
{
    position_field = (*env)->GetFieldID(env, cls, "lastPlaybackPosition", "J");
    if (position_field == NULL)
        return;
    reset_method = (*env)->GetMethodID(env, cls, "resetState", "()V");
}

/* void ab(): playback now reports to this listener, starting at position 0. */
JNIEXPORT void JNICALL Java_valnorel_AudioPlaybackListener_ab(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (active_listener != NULL)
        (*env)->DeleteGlobalRef(env, active_listener);
    active_listener = (*env)->NewGlobalRef(env, self);
    pthread_mutex_unlock(&lock);
    (*env)->SetLongField(env, self, position_field, 0);
}

/* void onPeriodicNotification(AudioTrack): records how far the track has played. */
JNIEXPORT void JNICALL Java_valnorel_AudioPlaybackListener_onPeriodicNotification(JNIEnv *env, jobject self,
                                                                                  jobject track)
{
    jlong position = head_position(env, track);

    if (position >= 0)
        (*env)->SetLongField(env, self, position_field, position);
}

/* void onMarkerReached(AudioTrack): the track played to its end; the listener is reset. */
JNIEXPORT void JNICALL Java_valnorel_AudioPlaybackListener_onMarkerReached(JNIEnv *env, jobject self,
                                                                           jobject track)
{
    jlong position = head_position(env, track);

    if (position >= 0)
        (*env)->SetLongField(env, self, position_field, position);
    (*env)->CallVoidMethod(env, self, reset_method);
    if ((*env)->ExceptionCheck(env))
        return;
    pthread_mutex_lock(&lock);
    if (active_listener != NULL && (*env)->IsSameObject(env, active_listener, self)) {
        (*env)->DeleteGlobalRef(env, active_listener);
        active_listener = NULL;
    }
    pthread_mutex_unlock(&lock);
}
