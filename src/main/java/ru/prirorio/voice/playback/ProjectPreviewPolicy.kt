/*
 * Pure decisions for the preview engine, sharing one 50 ms tolerance for restarting at the project
 * end and for skipping redundant seeks.
 */
package ru.prirorio.voice.playback

import androidx.media3.common.Player
import kotlin.math.abs

internal enum class PreviewRestartAction {
    SEEK_AND_PLAY,
    REINSTALL,
}

internal object ProjectPreviewPolicy {
    private const val SeekToleranceMillis = 50L

    fun startPosition(requestedMillis: Long, durationMillis: Long): Long {
        if (durationMillis <= 0L) return 0L
        val requested = requestedMillis.coerceAtLeast(0L)
        // Example: with a duration of 10000, a request of 9960 gives 0, a request of 5000 stays
        // 5000, and any negative request becomes 0.
        return if (requested >= durationMillis - SeekToleranceMillis) 0L else requested.coerceAtMost(durationMillis)
    }

    fun restartAction(playbackState: Int, hasError: Boolean): PreviewRestartAction =
        when (playbackState) {
            // Idle or buffering players are rebuilt; a ready or ended one is rebuilt only when it
            // holds an error.
            Player.STATE_IDLE,
            Player.STATE_BUFFERING,
            -> PreviewRestartAction.REINSTALL
            else -> if (hasError) PreviewRestartAction.REINSTALL else PreviewRestartAction.SEEK_AND_PLAY
        }

    fun needsSeek(currentMillis: Long, requestedMillis: Long): Boolean =
        abs(currentMillis - requestedMillis) > SeekToleranceMillis
}
