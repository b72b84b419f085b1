package ru.prirorio.voice.denoise

import kotlin.math.roundToInt

class SpectralNoiseReducer(frameSize: Int = 1024, hopSize: Int = 512) {
    init {
        // Only 1024/512 is accepted because the streaming reducer hard-codes a 1024-sample frame
        // with a 512 hop; other sizes would silently mismatch.
        require(frameSize == 1024 && hopSize == 512) {
            "The streaming graph uses 1024/512 analysis"
        }
    }

    fun reduce(input: ShortArray, strength: Float): ShortArray {
        require(strength in 0f..1f)
        // Zero strength or empty input returns a copy, never the caller's array.
        if (strength == 0f || input.isEmpty()) return input.copyOf()
        val reducer = StreamingNoiseReducer()
        val output = ShortArray(input.size)
        // Feeding latencyFrames extra zeros flushes the tail, so output has exactly input.size
        // samples aligned with the input.
        val total = input.size + reducer.latencyFrames
        for (index in 0 until total) {
            val value = if (index < input.size) input[index] / 32768f else 0f
            val processed = reducer.process(value, strength)
            // The first latencyFrames outputs are the reducer warming up and are dropped.
            if (index >= reducer.latencyFrames) {
                output[index - reducer.latencyFrames] = (processed * 32768f)
                    .roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        return output
    }
}
