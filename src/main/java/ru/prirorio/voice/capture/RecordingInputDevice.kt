/*
 * Describes a capture input by numeric id and whether it is built in.
 */
package ru.prirorio.voice.capture

data class RecordingInputDevice(
    val id: Int,
    val builtIn: Boolean
)
