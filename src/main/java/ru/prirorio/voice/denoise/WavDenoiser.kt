/*
 * Writes a noise-reduced copy of a 48 kHz 16-bit mono or stereo WAV. denoise checks the fixed
 * 44-byte header and reads the PCM in chunks. It feeds each interleaved sample to its channel's
 * StreamingNoiseReducer, drops the reducers' warm-up outputs and flushes them with silence, so the
 * result has as many frames as the source. Samples go to a temporary .pcm file beside the
 * destination, which WavFileFinalizer turns into the destination; on any failure the temporary
 * file is deleted.
 */
package ru.prirorio.voice.denoise

import java.io.BufferedOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

import ru.prirorio.voice.capture.WavFileFinalizer

/**
 * Очищает готовый WAV 48 kHz/16-bit и сохраняет его как отдельный файл.
 *
 * Исходник только читается. Целевые аудиоданные полностью собираются во
 * временный `.pcm` и только потом передаются финализатору WAV.
 */
class WavDenoiser(
    private val reducer: SpectralNoiseReducer = SpectralNoiseReducer(),
    private val chunkFrames: Int = SAMPLE_RATE * 5,
) {
    init {
        require(chunkFrames > 0) { "Denoise chunk must be positive" }
    }

    /** 0 означает, что обработки нет, 1 — самое сильное подавление. */
    fun denoise(source: File, destination: File, strength: Float): File {
        require(strength in 0f..1f)
        require(source.isFile) { "Original WAV does not exist" }
        require(!destination.exists()) { "Denoised WAV already exists" }
        // Fails when the destination has no parent directory or that directory cannot be created.
        check(destination.parentFile?.exists() == true || destination.parentFile?.mkdirs() == true) {
            "Could not create denoised audio directory"
        }

        val temporary = File(destination.parentFile, ".${destination.name}.pcm")
        try {
            val channelCount = RandomAccessFile(source, "r").use { wav ->
                require(wav.length() >= HEADER_SIZE) { "WAV header is missing" }
                val header = ByteArray(HEADER_SIZE)
                wav.readFully(header)
                require(String(header, 0, 4, Charsets.US_ASCII) == "RIFF") { "Not a RIFF WAV" }
                val headerBuffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                // Offsets 22, 24 and 34 hold the channel count, sample rate and bit depth in the
                // canonical 44-byte header.
                val channelCount = headerBuffer.getShort(22).toInt()
                val sampleRate = headerBuffer.getInt(24)
                val bitsPerSample = headerBuffer.getShort(34)
                require(channelCount in 1..2 && sampleRate == SAMPLE_RATE && bitsPerSample == 16.toShort()) {
                    "Only 48 kHz mono/stereo 16-bit WAV is supported"
                }

                // Everything after byte 44 is taken as PCM, so the data must follow the header
                // directly.
                var remaining = wav.length() - HEADER_SIZE
                // For example, stereo data must be a multiple of 4 bytes.
                require(remaining % (channelCount * 2) == 0L) { "WAV PCM frame is incomplete" }
                temporary.outputStream().buffered().use { output ->
                    val reducers = Array(channelCount) { StreamingNoiseReducer() }
                    val latency = reducers.first().latencyFrames
                    var frameIndex = 0L
                    while (remaining > 0) {
                        // Chunks hold at most chunkFrames frames, five seconds by default,
                        // bounding memory on long files.
                        val byteCount = minOf(chunkFrames.toLong() * channelCount * 2, remaining).toInt()
                        val chunk = ByteArray(byteCount)
                        wav.readFully(chunk)
                        val buffer = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN)
                        val frames = byteCount / (channelCount * 2)
                        // Each getShort advances the buffer, so samples are read in interleaved
                        // order, channel 0 first.
                        repeat(frames) {
                            repeat(channelCount) { channel ->
                                val input = buffer.short / 32768f
                                if (strength == 0f) {
                                    output.writeSample(input)
                                } else {
                                    val filtered = reducers[channel].process(input, strength)
                                    // frameIndex counts the frames fed so far, and outputs for the
                                    // first 1024 frames are warm-up that is skipped.
                                    if (frameIndex >= latency) output.writeSample(filtered)
                                }
                            }
                            frameIndex += 1
                        }
                        remaining -= byteCount
                    }
                    // Flush the reducers' latency with silence so the tail of the audio is emitted.
                    if (strength > 0f) {
                        repeat(latency) {
                            repeat(channelCount) { channel ->
                                val filtered = reducers[channel].process(0f, strength)
                                // For inputs shorter than the latency, this check also skips early
                                // flush outputs. With 100 input frames, exactly 100 frames are
                                // written, for frameIndex 1024 to 1123.
                                if (frameIndex >= latency) output.writeSample(filtered)
                            }
                            frameIndex += 1
                        }
                    }
                    output.flush()
                }
                // Returned from use so that the channel count reaches the finalizer after the
                // source is closed.
                channelCount
            }
            return WavFileFinalizer(channels = channelCount).finalize(temporary, destination)
        } catch (throwable: Throwable) {
            // Removes the partial PCM on any failure, including one in the finalizer, before
            // rethrowing.
            temporary.delete()
            throw throwable
        }
    }

    private fun BufferedOutputStream.writeSample(value: Float) {
        // Truncates toward zero and clamps, so 1.0 becomes 32767; the two writes emit the low byte
        // and then the high byte, little-endian.
        val sample = (value * 32768f).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        write(sample and 0xff)
        write((sample shr 8) and 0xff)
    }

    private companion object {
        const val HEADER_SIZE = 44
        const val SAMPLE_RATE = 48_000
    }
}
