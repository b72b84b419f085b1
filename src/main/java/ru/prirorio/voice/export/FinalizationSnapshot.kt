/*
 * Holds a project with its export settings and duration. Construction checks that the trim window
 * lies inside that duration.
 */
package ru.prirorio.voice.export

import ru.prirorio.voice.project.StudioProject

data class FinalizationSnapshot(
    val project: StudioProject,
    val settings: ExportFinalizationSettings,
    val durationMillis: Long
) {
    init {
        require(durationMillis > 0 && settings.trimStartMillis in 0 until durationMillis)
        require(settings.trimEndMillis in settings.trimStartMillis + 1..durationMillis)
    }
    /**
     * A null trimEndMillis is never in the init range, so init rejects it and the !! here holds.
     */
    val outputDurationMillis: Long get() = settings.trimEndMillis!! - settings.trimStartMillis
}
