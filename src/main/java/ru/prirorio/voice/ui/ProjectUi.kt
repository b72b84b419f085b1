/*
 * Display data for one project row: id, name, take count and current flag.
 */
package ru.prirorio.voice.ui

data class ProjectUi(
    val id: String,
    val name: String,
    val takeCount: Int,
    val isCurrent: Boolean
)
