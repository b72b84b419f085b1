/*
 * Describes one trashed project: its take count, deletion time and days remaining.
 */
package ru.prirorio.voice.ui

data class TrashProjectUi(
    val id: String,
    val name: String,
    val takeCount: Int,
    val deletedAtEpochMillis: Long,
    val daysRemaining: Int,
)
