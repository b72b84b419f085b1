/*
 * Lists the two kinds of capture: audio only, or video.
 */
package ru.prirorio.voice.ui

enum class CaptureKind { AUDIO, VIDEO }
