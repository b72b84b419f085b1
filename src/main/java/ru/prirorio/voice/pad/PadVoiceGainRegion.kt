package ru.prirorio.voice.pad

/** Clip envelope expressed in a voice's absolute project-time frame. */
data class PadVoiceGainRegion(
    val noteStartMillis: Long,
    val noteEndMillis: Long,
    val region: PadRegion,
)
