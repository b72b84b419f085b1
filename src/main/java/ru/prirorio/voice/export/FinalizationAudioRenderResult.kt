/*
 * Bundles the written WAV with loudness measured before and after gain.
 */
package ru.prirorio.voice.export

import java.io.File

data class FinalizationAudioRenderResult(val file: File, val before: LoudnessMeasurement, val after: LoudnessMeasurement, val appliedGainDb: Float)
