/*
 * Builds a finalization snapshot spanning the whole project timeline, from zero to the latest clip
 * end, untrimmed and with the SOCIAL loudness profile.
 */
package ru.prirorio.voice.export

import ru.prirorio.voice.project.StudioProject

/**
 * Создаёт снимок всей дорожки проекта для прослушивания с профилем SOCIAL.
 */
object SocialMasterAudioSnapshot {
    fun forProject(project: StudioProject): FinalizationSnapshot {
        // Length is the furthest clip end, so a clip at offset 2500 ms playing 1500 ms gives 4000;
        // a project with no clips throws.
        val durationMillis = project.clips
            .maxOfOrNull { clip -> clip.offsetMillis + clip.playbackDurationMillis }
            ?: error("В проекте нет материала для прослушивания")
        require(durationMillis > 0L)

        return FinalizationSnapshot(
            project = project,
            settings = ExportFinalizationSettings(
                trimStartMillis = 0L,
                trimEndMillis = durationMillis,
                loudnessProfile = LoudnessProfile.SOCIAL,
            ),
            durationMillis = durationMillis,
        )
    }
}
