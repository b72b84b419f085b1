/*
 * Pairs a file name with the message describing its load failure.
 */
package ru.prirorio.voice.project

data class ProjectLoadFailure(val fileName: String, val message: String)
