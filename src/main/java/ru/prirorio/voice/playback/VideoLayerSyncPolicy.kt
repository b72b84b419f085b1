/*
 * Decides how a video layer follows the timeline: a paused timeline always seeks and pauses, while
 * playing, drift over 250 ms seeks, and smaller drift just keeps playing.
 */
package ru.prirorio.voice.playback

object VideoLayerSyncPolicy {
    private const val PLAYING_DRIFT_TOLERANCE_MILLIS = 250L

    fun action(
        isTimelinePlaying: Boolean,
        playerPositionMillis: Long,
        sourcePositionMillis: Long
    ): VideoLayerSyncAction = when {
        !isTimelinePlaying -> VideoLayerSyncAction.SEEK_AND_PAUSE
        Math.abs(playerPositionMillis - sourcePositionMillis) > PLAYING_DRIFT_TOLERANCE_MILLIS ->
            VideoLayerSyncAction.SEEK_AND_PLAY
        else -> VideoLayerSyncAction.PLAY
    }
}
