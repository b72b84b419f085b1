/*
 * Meter readings in decibels; defaults mean a -120 dB peak, no gain reduction and no track peaks.
 */
package ru.prirorio.voice.playback

data class PcmMeterSnapshot(
    val outputPeakDb: Float = -120f,
    val masterReductionDb: Float = 0f,
    val compressorReductionDb: Float = 0f,
    val masterCompressorReductionDb: Float = 0f,
    val trackPeakDb: Map<String, Float> = emptyMap(),
)
