package ru.prirorio.voice.export

/**
 * Integrated loudness in LUFS and true peak in dBTP; silence reads negative infinity in both.
 */
data class LoudnessMeasurement(val integratedLufs: Float, val truePeakDb: Float)
