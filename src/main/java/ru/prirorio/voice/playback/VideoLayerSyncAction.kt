/*
 * Actions that VideoLayerSyncPolicy chooses for TimelineVideoPlayer.sync.
 */
package ru.prirorio.voice.playback

enum class VideoLayerSyncAction {
    PLAY,
    SEEK_AND_PLAY,
    SEEK_AND_PAUSE
}
