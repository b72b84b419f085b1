package ru.prirorio.voice.denoise

import kotlin.math.roundToInt

class SpectralNoiseReducer(frameSize: Int = 1024, hopSize: Int = 512) {
    init {
        // Only 1024/512 is accepted because the streaming graph hard-codes a 1024-sample frame
        // with a 512 hop; other sizes would silently mismatch.
        require(frameSize == 1024 && hopSize == 512) {
            "The streaming graph uses 1024/512 analysis"
        }
    }

    fun reduce(input: ShortArray, strength: Float): ShortArray {
        require(strength in 0f..1f)
        // Zero strength or empty input returns a copy, never the caller's array.
        if (strength == 0f || input.isEmpty()) return input.copyOf()
        val graph = StreamingNoiseReducer()
        val output = ShortArray(input.size)
        // Feeding latencyFrames extra zeros flushes the tail, so output has exactly input.size
        // samples aligned with the input.
        val total = input.size + graph.latencyFrames
        for (index in 0 until total) {
            val value = if (index < input.size) input[index] / 32768f else 0f
            val processed = graph.process(value, strength)
            // The first latencyFrames outputs are the graph warming up and are dropped.
            if (index >= graph.latencyFrames) {
                output[index - graph.latencyFrames] = (processed * 32768f)
                    .roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        return output
    }
}
