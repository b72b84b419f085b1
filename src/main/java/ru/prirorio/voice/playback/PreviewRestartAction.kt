package ru.prirorio.voice.playback

/**
 * SEEK_AND_PLAY keeps the installed preview, while REINSTALL replaces it.
 */
internal enum class PreviewRestartAction {
    SEEK_AND_PLAY,
    REINSTALL,
}
