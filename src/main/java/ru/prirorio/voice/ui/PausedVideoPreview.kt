/*
 * After an optional delay, starts the audio timeline preview and clears the pending refresh job.
 */
package ru.prirorio.voice.ui

import kotlinx.coroutines.delay

internal suspend fun RecorderViewModel.schedulePausedVideoPreview(delayMillis: Long) {
    if (delayMillis > 0L) delay(delayMillis)
    startAudioTimelinePreview()
    pendingPreviewRefreshJob = null
}
