/*
 * Decides whether a prepared timeline still fits the current project by rewriting the prepared
 * project with the current track mix settings, master and timestamp, then requiring equality with
 * the current project.
 */
package ru.prirorio.voice.playback

import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTrack

object PreparedTimelinePolicy {
    /** Переиспользовать можно, только если проекты отличаются лишь параметрами микширования треков, мастером и временем изменения. */
    fun canReuse(prepared: StudioProject?, current: StudioProject): Boolean {
        if (prepared == null || prepared.tracks.size != current.tracks.size) return false
        // Any other difference, such as changed clips or trims, leaves the copies unequal and
        // yields false.
        return prepared.copy(
            updatedAtEpochMillis = current.updatedAtEpochMillis,
            tracks = prepared.tracks.mapIndexed { index, track ->
                val currentTrack = current.tracks[index]
                // Tracks are matched by position, so a reordered or replaced track fails here.
                if (track.id != currentTrack.id) return false
                track.copy(
                    gain = currentTrack.gain,
                    effects = currentTrack.effects,
                    muted = currentTrack.muted,
                    solo = currentTrack.solo,
                    effectsEnabled = currentTrack.effectsEnabled,
                    channelMode = currentTrack.channelMode,
                )
            },
            master = current.master,
        ) == current
    }
}
