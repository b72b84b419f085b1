/*
 * Builds an export plan from a project. Clips on active tracks are resolved to media paths by
 * track kind, grouped per track, and split into visual and audio lists ordered by track order. The
 * plan also carries the overall timeline length.
 */
package ru.prirorio.voice.export

import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.TrackKind

data class ProjectCompositionPlan(
    val durationMillis: Long,
    val video: List<PlannedSequence>,
    val audio: List<PlannedSequence>,
) {
    companion object {
        fun from(project: StudioProject): ProjectCompositionPlan {
            val activeTracks = project.activeTrackIds()
            val activeClips = project.clips.filter { it.trackId in activeTracks }
            // Timeline length is the latest clip end, so offset 2000 plus playback 3000 gives
            // 5000, and no active clips gives 0.
            val duration = activeClips.maxOfOrNull { it.offsetMillis + it.playbackDurationMillis } ?: 0L
            val sources = project.sources.associateBy { it.id }
            // valueOf throws if a track kind name has no matching media kind, and clips of another
            // media kind are skipped.
            val sequences = project.tracks.filter { it.id in activeTracks }.mapNotNull { track ->
                val kind = ClipMediaKind.valueOf(track.kind.name)
                val clips = activeClips
                    .filter { it.trackId == track.id && it.mediaKind == kind }
                    .sortedBy { it.offsetMillis }
                    .mapNotNull { clip ->
                        val source = sources[clip.sourceId] ?: return@mapNotNull null
                        val path = when (track.kind) {
                            TrackKind.VIDEO -> source.videoPath ?: return@mapNotNull null
                            TrackKind.IMAGE -> source.imagePath ?: return@mapNotNull null
                            else -> source.audioPath
                        }
                        PlannedClip(clip, path, source.durationMillis, track.kind == TrackKind.IMAGE)
                    }
                // Tracks left with no usable clips are omitted.
                if (clips.isEmpty()) null else PlannedSequence(track, clips)
            }
            // Every non-audio kind, image tracks included, goes into the video list.
            return ProjectCompositionPlan(
                durationMillis = duration,
                video = sequences.filter { it.track.kind != TrackKind.AUDIO }.sortedBy { it.track.order },
                audio = sequences.filter { it.track.kind == TrackKind.AUDIO }.sortedBy { it.track.order },
            )
        }
    }
}
