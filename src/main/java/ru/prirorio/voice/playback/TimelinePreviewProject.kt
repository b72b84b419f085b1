/*
 * Builds playback-only copies of a StudioProject. One copy unmutes the selected track for raw
 * previews, and the other is rebased so that a chosen playhead becomes time zero.
 */
package ru.prirorio.voice.playback

import ru.prirorio.voice.project.StudioProject

internal object TimelinePreviewProject {
    fun forPlayback(
        project: StudioProject,
        selectedTrackId: String?,
        processed: Boolean,
        masterSelected: Boolean = false,
    ): StudioProject {
        val proxyIsCurrent = processed || !masterSelected
        // The track is unmuted only when the preview is not processed, the master is not selected
        // and a track id is given; for example, processed false with masterSelected true returns
        // the project unchanged.
        if (!proxyIsCurrent || processed || selectedTrackId == null) return project
        // Previewing one raw take makes the selected track audible in the
        // returned copy only; the stored project is left unchanged.
        return project.copy(
            tracks = project.tracks.map {
                if (it.id == selectedTrackId) it.copy(muted = false) else it
            },
        )
    }

    /**
     * Shifts the project so that [positionMillis] becomes time zero, dropping
     * clips and crossfades that end before it.
     */
    fun fromPosition(project: StudioProject, positionMillis: Long): StudioProject {
        val playhead = positionMillis.coerceAtLeast(0L)
        if (playhead == 0L) return project

        val clips = project.clips.mapNotNull { clip ->
            val timelineEnd = clip.offsetMillis + clip.playbackDurationMillis
            when {
                // Example: with the playhead at 2000, a clip at 0 lasting 2000 is dropped, one at
                // 3000 moves to 1000, and one at 1000 lasting 3000 is trimmed to start at 0.
                timelineEnd <= playhead -> null
                clip.offsetMillis >= playhead -> clip.copy(
                    offsetMillis = clip.offsetMillis - playhead,
                )
                else -> {
                    val sourceAtPlayhead = clip.sourcePositionAt(playhead)
                    clip.copy(
                        trimStartMillis = sourceAtPlayhead,
                        offsetMillis = 0L,
                    )
                }
            }
        }
        // A crossfade is kept only when both of its clips are still present after the cut.
        val includedClips = clips.mapTo(LinkedHashSet()) { it.id }
        val crossfades = project.crossfades.mapNotNull { crossfade ->
            if (crossfade.firstClipId !in includedClips || crossfade.secondClipId !in includedClips ||
                crossfade.endMillis <= playhead
            ) return@mapNotNull null
            crossfade.copy(
                startMillis = (crossfade.startMillis - playhead).coerceAtLeast(0L),
                endMillis = crossfade.endMillis - playhead,
            )
        }
        return project.copy(clips = clips, crossfades = crossfades)
    }
}
