/*
 * Mixes a project or a list of takes into a WAV file in one blocking call. The mixer is pulled in
 * fixed-size chunks. Each chunk can pass through a Sonic resampler and is then written as
 * little-endian integer PCM into a hidden .pcm sibling file, which WavFileFinalizer turns into the
 * destination. checkCancellation runs between chunks and around finalizing, and any throwable
 * deletes both files. Progress climbs from 0 to at most 99 while mixing and reaches 100 only after
 * the WAV exists.
 */
package ru.prirorio.voice.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.roundToInt
import ru.prirorio.voice.capture.WavFileFinalizer
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTake

/**
 * Renders a timeline mix into a WAV file: 16- or 24-bit PCM, at the mixer's 48 kHz or resampled
 * from it as the last step.
 */
class TimelineWavRenderer(private val bitsPerSample: Int = 16, private val sampleRate: Int = MIXER_SAMPLE_RATE) {
    init {
        require(bitsPerSample == 16 || bitsPerSample == 24) { "Only 16- and 24-bit PCM are written" }
    }

    fun render(
        project: StudioProject,
        destination: File,
        checkCancellation: () -> Unit = {},
        onProgress: (Int) -> Unit = {}
    ): File {
        return renderInternal(
            destination,
            checkCancellation,
            onProgress
        ) {
            TimelinePcmMixer(project)
        }
    }

    fun render(
        takes: List<StudioTake>,
        destination: File,
        checkCancellation: () -> Unit = {},
        onProgress: (Int) -> Unit = {}
    ): File {
        return renderInternal(
            destination,
            checkCancellation,
            onProgress
        ) {
            TimelinePcmMixer(takes)
        }
    }

    private fun renderInternal(
        destination: File,
        checkCancellation: () -> Unit,
        onProgress: (Int) -> Unit,
        createMixer: () -> TimelinePcmMixer
    ): File {
        // An existing destination is never overwritten. A missing parent directory is created, and
        // a destination with no parent fails the check.
        require(!destination.exists()) { "Timeline preview already exists" }
        val destinationParent = destination.parentFile
        check(destinationParent?.exists() == true || destinationParent?.mkdirs() == true) {
            "Could not create timeline preview directory"
        }
        // Raw PCM goes to a hidden sibling file before it is wrapped as WAV.
        val pcm = File(destination.parentFile, ".${destination.name}.pcm")
        // A leftover .pcm sibling is treated as a render of the same destination that is already
        // running, and is rejected.
        require(!pcm.exists()) { "Timeline render is already in progress" }
        // Sonic resamples the mixer's float frames; nothing is resampled at the mixer's own rate.
        val resampler = if (sampleRate == MIXER_SAMPLE_RATE) null else SonicAudioProcessor().apply {
            setOutputSampleRateHz(sampleRate)
            configure(AudioProcessor.AudioFormat(MIXER_SAMPLE_RATE, 2, C.ENCODING_PCM_FLOAT))
            flush(AudioProcessor.StreamMetadata.DEFAULT)
        }
        // Each float sample becomes a little-endian integer of bitsPerSample bits, full scale at ±1.
        val fullScale = (1 shl (bitsPerSample - 1)) - 1
        fun BufferedOutputStream.writeSamples(samples: FloatBuffer) {
            val bytes = ByteArray(samples.remaining() * bitsPerSample / 8)
            var index = 0
            while (samples.hasRemaining()) {
                // For example, 0.5f at 16 bits becomes 16383.5, which rounds to 16384, and -1f
                // becomes -32767.
                val value = (samples.get().coerceIn(-1f, 1f) * fullScale).roundToInt()
                // The low byte is written first; shifting a negative Int keeps its
                // two's-complement bits, so negative samples are encoded correctly.
                repeat(bitsPerSample / 8) { bytes[index++] = (value shr (8 * it)).toByte() }
            }
            write(bytes)
        }
        try {
            checkCancellation()
            createMixer().use { mixer ->
                onProgress(0)
                var lastProgress = 0
                BufferedOutputStream(FileOutputStream(pcm)).use { output ->
                    while (!mixer.isAtEnd) {
                        checkCancellation()
                        val samples = mixer.renderStereoFloatFrames(CHUNK_FRAMES)
                        if (resampler == null) output.writeSamples(FloatBuffer.wrap(samples)) else {
                            // Sonic takes native-order float bytes in a direct buffer, and its
                            // output holds only what it has ready so far, which may be empty.
                            resampler.queueInput(ByteBuffer.allocateDirect(samples.size * 4).order(ByteOrder.nativeOrder()).apply { asFloatBuffer().put(samples) })
                            output.writeSamples(resampler.output.asFloatBuffer())
                        }
                        // For example, 24000 of 96000 frames gives 25. The divisor floor of 1
                        // avoids dividing by zero on an empty mix, and the cap keeps 100 for after
                        // finalizing.
                        val progress = (
                            mixer.positionFrames * 100L /
                                mixer.totalFrames.coerceAtLeast(1L)
                            ).toInt().coerceIn(0, 99)
                        // onProgress is called only when the percentage changes.
                        if (progress != lastProgress) {
                            lastProgress = progress
                            onProgress(progress)
                        }
                    }
                    // The end of the stream drains the samples Sonic still holds.
                    resampler?.run {
                        queueEndOfStream()
                        while (!isEnded) output.writeSamples(getOutput().asFloatBuffer())
                    }
                    output.flush()
                }
            }
            checkCancellation()
            val result = WavFileFinalizer(sampleRate, 2, bitsPerSample).finalize(pcm, destination)
            checkCancellation()
            onProgress(100)
            return result
        } catch (error: Throwable) {
            pcm.delete()
            destination.delete()
            throw error
        } finally {
            // The resampler is reset whether rendering succeeded or failed.
            resampler?.reset()
        }
    }

    private companion object {
        /**
         * Frames requested from the mixer on each loop pass; this also sets how often cancellation
         * and progress are checked.
         */
        const val CHUNK_FRAMES = 8192

        /** TimelinePcmMixer's rate. */
        const val MIXER_SAMPLE_RATE = 48_000
    }
}
