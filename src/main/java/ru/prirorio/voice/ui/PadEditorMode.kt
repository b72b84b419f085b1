/*
 * The two pad editor modes, chord or sound.
 */
package ru.prirorio.voice.ui

enum class PadEditorMode { CHORD, SOUND }
