/*
 * Summarises a project's video clips for export: how many distinct tracks they use, how many clips
 * there are, and the peak number that overlap in time.
 */
package ru.prirorio.voice.export

import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.StudioProject

data class ExportVideoProfile(
    val layers: Int,
    val clips: Int,
    val maxActive: Int
) {
    companion object {
        fun from(project: StudioProject): ExportVideoProfile {
            val videoClips = project.clips.filter { it.mediaKind == ClipMediaKind.VIDEO }
            val timestamps = videoClips
                .flatMap { clip -> listOf(clip.offsetMillis, clip.offsetMillis + clip.playbackDurationMillis) }
            // Largest number of video clips playing at once, sampled at every clip boundary
            val maxActive = timestamps.maxOfOrNull { timestamp ->
                videoClips.count { clip ->
                    timestamp >= clip.offsetMillis && timestamp < clip.offsetMillis + clip.playbackDurationMillis
                }
            } ?: 0
            return ExportVideoProfile(
                layers = videoClips.map { it.trackId }.distinct().size,
                clips = videoClips.size,
                maxActive = maxActive
            )
        }
    }
}
