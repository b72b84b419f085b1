package ru.prirorio.voice.ui

import kotlin.jvm.internal.Ref
import ru.prirorio.voice.playback.TimelinePcmMixer
import ru.prirorio.voice.project.StudioProject

/**
 * Writes into the caller's reference, leaving null when the project has no takes, so the caller
 * can tell there is no accompaniment to mix.
 */
internal suspend fun prepareAccompanimentMixer(
    candidate: Ref.ObjectRef<TimelinePcmMixer?>,
    project: StudioProject
) {
    candidate.element = if (project.takes.isEmpty()) null else TimelinePcmMixer(project)
}
