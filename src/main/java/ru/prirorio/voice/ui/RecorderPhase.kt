/*
 * The recorder phases: idle, recording, ready or failed.
 */
package ru.prirorio.voice.ui

enum class RecorderPhase { IDLE, RECORDING, READY, FAILED }
