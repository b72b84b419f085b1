/*
 * Allows a preview refresh only when playback is requested, nothing is recording and clips exist.
 */
package ru.prirorio.voice.playback

object PreviewRefreshPolicy {
    fun pauseBeforeBackgroundRefresh(): Boolean = false

    fun shouldRefresh(playbackRequested: Boolean, recording: Boolean, hasClips: Boolean): Boolean =
        playbackRequested && !recording && hasClips
}
