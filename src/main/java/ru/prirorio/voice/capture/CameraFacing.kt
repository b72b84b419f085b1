/*
 * Names the two camera sides, front and back, as enum values.
 */
package ru.prirorio.voice.capture

enum class CameraFacing { FRONT, BACK }
