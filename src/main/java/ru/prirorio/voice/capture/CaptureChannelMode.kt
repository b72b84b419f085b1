package ru.prirorio.voice.capture

/** AUTO tries stereo where the input may have it and falls back to mono. */
enum class CaptureChannelMode { AUTO, MONO, STEREO }
