/*
 * Names the six panels, in a fixed order.
 */
package ru.prirorio.voice.ui

enum class StudioPanel { CAPTURE, VOLUME, PROCESS, MASTER, SETTINGS, EXPORT }
