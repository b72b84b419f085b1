/*
 * Reads 16-bit little-endian PCM frames from a region of a file and returns them time-stretched by
 * speed through a Sonic processor at pitch 1. Each read call names an output frame range. If that
 * range does not continue exactly where the last one ended, Sonic is flushed and the source
 * position is recomputed from the output frame. Stereo input is fed to Sonic as three float
 * channels (left, right and a mid estimate), and only the first two are written back out. close
 * only resets the processor; the file is left to whoever owns it.
 */
package ru.prirorio.voice.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import java.io.Closeable
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class SpeechTempoReader(
    private val input: RandomAccessFile,
    private val startByte: Long,
    private val sourceFrames: Long,
    private val speed: Float,
    private val channels: Int = 1,
) : Closeable {
    init {
        require(channels in 1..2)
    }

    private val bytesPerFrame = channels * Short.SIZE_BYTES
    private val processingChannels = if (channels == 2) 3 else channels
    private val sonic = SonicAudioProcessor().apply {
        setSpeed(speed)
        setPitch(1f)
        configure(AudioProcessor.AudioFormat(48000, processingChannels, C.ENCODING_PCM_FLOAT))
    }
    private var sourcePosition = 0L
    /**
     * A value of -1 can never equal a requested frame of 0 or more, so the first read always
     * resets the state.
     */
    private var nextOutput = -1L
    private var ended = false
    private var pending: ByteBuffer = AudioProcessor.EMPTY_BUFFER
    /**
     * Holds one chunk of 2048 frames of 16-bit samples; feed holds the same 2048 frames as floats
     * across processingChannels channels.
     */
    private val sourceBytes = ByteArray(channels * 4096)
    private val feed = ByteBuffer.allocateDirect(processingChannels * 8192)
        .order(ByteOrder.nativeOrder())

    fun read(outputFrame: Long, frames: Int): ByteArray {
        if (nextOutput != outputFrame) {
            sonic.flush(AudioProcessor.StreamMetadata.DEFAULT)
            pending = AudioProcessor.EMPTY_BUFFER
            // Example: at speed 1.5, output frame 1000 maps to source frame 1500, clamped into the
            // range 0 to sourceFrames.
            sourcePosition = (outputFrame * speed.toDouble()).toLong().coerceIn(0, sourceFrames)
            ended = false
        }
        val output = ByteArray(bytesPerFrame * frames)
        var written = 0
        while (written < output.size) {
            if (pending.hasRemaining()) {
                while (pending.remaining() >= processingChannels * Float.SIZE_BYTES && written < output.size) {
                    repeat(channels) {
                        // Each float is clamped, scaled by 32767 and then stored low byte first.
                        val sample = (pending.float.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                        output[written++] = sample.toByte()
                        output[written++] = (sample shr 8).toByte()
                    }
                    // The extra processing channel is not part of the output.
                    if (processingChannels > channels) pending.float
                }
            } else if (sourcePosition < sourceFrames) {
                val read = minOf(2048L, sourceFrames - sourcePosition).toInt()
                input.seek(startByte + sourcePosition * bytesPerFrame)
                input.readFully(sourceBytes, 0, read * bytesPerFrame)
                sourcePosition += read
                feed.clear()
                if (channels == 2) {
                    // Energy of each channel and of their sum over this chunk.
                    var sum = 0.0
                    var leftEnergy = 0.0
                    var rightEnergy = 0.0
                    repeat(read) { frame ->
                        val left = readSample(frame * 2).toDouble()
                        val right = readSample(frame * 2 + 1).toDouble()
                        leftEnergy += left * left
                        rightEnergy += right * right
                        sum += (left + right) * (left + right)
                    }
                    // A sum that almost cancels means the channels are in anti-phase.
                    val sourceIsMono = sum < (leftEnergy + rightEnergy) * 0.01
                    val dominantLeft = leftEnergy >= rightEnergy
                    repeat(read) { frame ->
                        val left = readSample(frame * 2)
                        val right = readSample(frame * 2 + 1)
                        // Third Sonic channel: a mid estimate processed along with L/R.
                        val mid = if (sourceIsMono) {
                            val dominant = if (dominantLeft) left else right
                            (dominant * 3f - left - right)
                        } else (left + right) * 0.5f
                        feed.putFloat(left).putFloat(right).putFloat(mid)
                    }
                } else repeat(read * channels) { feed.putFloat(readSample(it)) }
                feed.flip()
                sonic.queueInput(feed)
                pending = sonic.output
            } else if (!ended) {
                sonic.queueEndOfStream()
                ended = true
                pending = sonic.output
            } else break
        }
        nextOutput = outputFrame + frames
        return output
    }

    private fun readSample(index: Int): Float {
        val base = index * 2
        val sample = (sourceBytes[base].toInt() and 255) or (sourceBytes[base + 1].toInt() shl 8)
        // Dividing by 32768 maps the signed range -32768..32767 onto -1 up to just under 1.
        return sample.toShort() / 32768f
    }

    override fun close() {
        sonic.reset()
    }
}
