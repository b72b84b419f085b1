/*
 * Describes what to play for one take: an audio file and its trimmed span in milliseconds.
 */
package ru.prirorio.voice.playback

import ru.prirorio.voice.project.StudioTake

data class PlaybackRequest(
    val audioPath: String,
    val startMillis: Long,
    val endMillis: Long,
) {
    companion object {
        /**
         * processed picks activeAudioPath; otherwise the raw audioPath is used.
         */
        fun from(take: StudioTake, processed: Boolean = true): PlaybackRequest =
            PlaybackRequest(
                audioPath = if (processed) take.activeAudioPath else take.audioPath,
                startMillis = take.trimStartMillis,
                endMillis = take.trimEndMillis,
            )
    }
}
