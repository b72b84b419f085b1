/*
 * Builds reduced copies of a project for export, keeping only tracks that are both active and
 * checked, each unmuted, together with their clips. A link group survives only when both of its
 * linked clips remain, and a crossfade only when both of its clips remain. The finalization path
 * runs the same filter over all active tracks and adds finish settings fitted to the resulting
 * length.
 */
package ru.prirorio.voice.export

import ru.prirorio.voice.project.StudioClip
import ru.prirorio.voice.project.StudioCrossfade
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTrack

internal object ProjectExportSelection {
    fun snapshot(project: StudioProject, checkedTrackIds: Set<String>): StudioProject {
        val activeTrackIds = project.activeTrackIds()
        val selectedTrackIds = activeTrackIds.intersect(checkedTrackIds)
        val selectedClips = project.clips.filter { it.trackId in selectedTrackIds }
        // A link group counts as intact only with exactly two selected clips; if one clip of a
        // linked pair sits on an unchecked track, the remaining clip has its linkGroupId cleared
        // below.
        val selectedPairs = selectedClips
            .filter { it.linkGroupId != null }
            .groupBy { it.linkGroupId!! }
            .filterValues { it.size == 2 }
        val clips = selectedClips.map { clip ->
            if (clip.linkGroupId in selectedPairs) clip else clip.copy(linkGroupId = null)
        }
        val tracks = project.tracks
            .filter { it.id in selectedTrackIds }
            .map { it.copy(muted = false) }
        return project.copy(
            tracks = tracks,
            clips = clips,
            crossfades = project.crossfades.filter { crossfade ->
                clips.any { it.id == crossfade.firstClipId } && clips.any { it.id == crossfade.secondClipId }
            }
        )
    }

    fun finalizationSnapshot(project: StudioProject): FinalizationSnapshot {
        val snapshot = snapshot(project, project.activeTrackIds())
        // The duration is the latest clip end, offset plus playback length; for example, clips
        // ending at 4000 and 6500 ms give 6500. With no clips left, this throws.
        val durationMillis = snapshot.clips.maxOfOrNull { it.offsetMillis + it.playbackDurationMillis }
            ?: error("В проекте нет видимого материала")
        return FinalizationSnapshot(
            project = snapshot,
            settings = project.exportFinalization.sanitizedForDuration(durationMillis),
            durationMillis = durationMillis
        )
    }
}
