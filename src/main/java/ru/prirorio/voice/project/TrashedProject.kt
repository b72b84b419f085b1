package ru.prirorio.voice.project

/** A project inside the trash, with the moment it was moved there. */
data class TrashedProject(
    val project: StudioProject,
    val deletedAtEpochMillis: Long
)
