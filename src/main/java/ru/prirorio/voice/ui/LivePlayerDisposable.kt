/*
 * Releases a player created by an effect and clears the shared player state on disposal.
 */
package ru.prirorio.voice.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import ru.prirorio.voice.playback.TimelineVideoPlayer

internal class LivePlayerDisposable(
    private val createdPlayer: TimelineVideoPlayer?,
    private val playerState: MutableState<TimelineVideoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        createdPlayer?.release()
        // Clears the state only if it still holds this player, so a newer player stays.
        if (playerState.value === createdPlayer) {
            playerState.value = null
        }
    }
}
