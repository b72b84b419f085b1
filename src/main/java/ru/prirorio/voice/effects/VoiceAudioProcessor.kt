/*
 * Runs mono 16-bit PCM through an AudioDspEngine and then a SignalsmithProcessor, and emits stereo
 * 16-bit PCM at the same rate. onConfigure rebuilds both stages and sets how many leading output
 * frames to drop to hide their combined latency. At end of stream, silence is pushed through to
 * flush out the latency and the effect tail. A flush clears state and re-arms the skip.
 */
package ru.prirorio.voice.effects

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * Scales the samples in place, and returns at once when the gain is 1.
 */
fun applyInputGain(samples: FloatArray, gain: Float) {
    require(gain in 0f..2f)
    if (gain == 1f) return
    for (index in samples.indices) samples[index] *= gain
}

@OptIn(UnstableApi::class)
class VoiceAudioProcessor(
    initialSettings: EffectSettings = EffectSettings(),
    inputGain: Float = 1f,
) : BaseAudioProcessor() {
    /**
     * Volatile, so values set from another thread are visible to the thread that calls queueInput.
     */
    @Volatile
    var effectSettings: EffectSettings = initialSettings

    @Volatile
    var inputGain: Float = inputGain
        set(value) {
            require(value in 0f..2f)
            field = value
        }

    private var engine: AudioDspEngine? = null
    private var master: SignalsmithProcessor? = null

    // Сколько кадров в начале вывода отбросить, чтобы скомпенсировать задержку DSP.
    private var skipFrames = 1264

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Only mono 16-bit input is accepted. The output keeps the input sample rate but has two
        // channels.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || inputAudioFormat.channelCount != 1) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        // Пересоздаём граф под новый формат.
        engine?.close()
        master?.close()
        engine = AudioDspEngine(inputAudioFormat.sampleRate, effectSettings, true)
        master = SignalsmithProcessor(inputAudioFormat.sampleRate, true)
        skipFrames = checkNotNull(engine).latencyFrames + checkNotNull(master).latencyFrames
        return AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, 2, C.ENCODING_PCM_16BIT)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val dsp = engine ?: error("Audio processor is not configured")
        // The latest settings are pushed before every buffer, so changes take effect at buffer
        // boundaries.
        dsp.settings = effectSettings
        inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Each little-endian short becomes a float in the range [-1, 1).
        val input = FloatArray(inputBuffer.remaining() / 2) { inputBuffer.short / 32768f }
        applyInputGain(input, inputGain)
        render(input)
        inputBuffer.position(inputBuffer.limit())
    }

    private fun render(input: FloatArray, fadeTailEnd: Boolean = false) {
        // combined holds interleaved stereo, with two floats per input frame.
        val combined = checkNotNull(engine).processStereoBlock(input)
        checkNotNull(master).processInterleaved(combined)
        // Короткое (~20 мс) затухание в конце хвоста, чтобы не было щелчка.
        if (fadeTailEnd) {
            // At 48000 Hz this is 960 frames. The gain falls from 959/960 down to 0 on the last
            // frame.
            val fadeFrames = min(input.size, inputAudioFormat.sampleRate / 50)
            for (step in 0 until fadeFrames) {
                val frame = input.size - fadeFrames + step
                val gain = (fadeFrames - 1 - step).toFloat() / fadeFrames
                combined[frame * 2] *= gain
                combined[frame * 2 + 1] *= gain
            }
        }
        // Latency frames are dropped from the front of the output, possibly over several buffers,
        // until skipFrames reaches zero.
        val skipped = min(skipFrames, input.size)
        skipFrames -= skipped
        // Each output frame takes four bytes: two channels of 16-bit samples.
        val out = replaceOutputBuffer((input.size - skipped) * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (index in skipped * 2 until combined.size) {
            out.putShort((combined[index].coerceIn(-1f, 1f) * 32767f).toInt().toShort())
        }
        out.flip()
    }

    override fun onQueueEndOfStream() {
        val dsp = engine ?: return
        // Feeds enough silence to push out the delayed signal and the echo tail, and fades the end
        // only when a tail exists.
        render(
            FloatArray(dsp.latencyFrames + checkNotNull(master).latencyFrames + dsp.tailFrames.toInt()),
            fadeTailEnd = dsp.tailFrames > 0L,
        )
    }

    override fun onFlush(streamMetadata: AudioProcessor.StreamMetadata) {
        engine?.reset()
        master?.reset()
        // Re-arms latency skipping for the restarted stream.
        skipFrames = (engine?.latencyFrames ?: 0) + (master?.latencyFrames ?: 0)
    }

    override fun onReset() {
        engine?.close()
        engine = null
        master?.close()
        master = null
    }
}
