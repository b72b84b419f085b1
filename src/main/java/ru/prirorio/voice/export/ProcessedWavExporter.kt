/*
 * Renders a trimmed range of an existing WAV file through the timeline renderer, applying the
 * given effects, and writes the result to the destination file.
 */
package ru.prirorio.voice.export

import java.io.File

import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.playback.TimelineWavRenderer
import ru.prirorio.voice.project.StudioTake

class ProcessedWavExporter {
    fun export(
        source: File,
        destination: File,
        startMillis: Long,
        endMillis: Long,
        settings: EffectSettings,
    ): File {
        require(source.isFile) { "Original WAV does not exist" }
        require(source.length() >= 44L) { "WAV header is missing" }
        // Empty or reversed ranges are rejected before any file-size arithmetic.
        require(startMillis >= 0L && endMillis > startMillis) { "Export range is empty" }
        // Duration in milliseconds: PCM data after the 44-byte header, 96 bytes per millisecond
        val sourceDuration = (source.length() - 44L) / 96L
        // Integer division drops a trailing partial millisecond, so 96,044 bytes gives 1000 ms,
        // and the range must end within whole milliseconds.
        require(endMillis <= sourceDuration) { "Export range exceeds original WAV" }
        val take = StudioTake(
            "export",
            source.path,
            null,
            sourceDuration,
            startMillis,
            endMillis,
            0L,
        ).copy(effects = settings)
        return TimelineWavRenderer().render(listOf(take), destination)
    }
}
