package ru.prirorio.voice.ui

import kotlinx.coroutines.delay

/**
 * Copies the engine's level and gain-reduction meters into uiState every 50 ms while the timeline
 * plays; the reading after it stops stays until the next play.
 */
internal suspend fun RecorderViewModel.watchMeters() {
    while (true) {
        val meters = timelineEngine.meters
        uiState = uiState.copy(
            outputPeakDb = meters.outputPeakDb,
            masterReductionDb = meters.masterReductionDb,
            compressorReductionDb = meters.compressorReductionDb,
            trackPeakDb = meters.trackPeakDb,
        )
        if (!timelineEngine.isPlaying) return
        delay(50)
    }
}
