/*
 * Renders a project's timeline to a hidden temporary 16-bit stereo WAV, then cuts the trim window
 * from it, measures loudness and peak, applies one overall gain and writes the result to the
 * destination as a WAV. render drives the steps, and progress runs 0–45 for the timeline, 45–70
 * for measuring, 70–99 for writing, then 100. Both passes read the source through one
 * RandomAccessFile in 8192-frame chunks and check for cancellation before each chunk. Temporary
 * files sit beside the destination under hidden names and are deleted when anything throws.
 */
package ru.prirorio.voice.export

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import ru.prirorio.voice.capture.WavFileFinalizer
import ru.prirorio.voice.playback.TimelineWavRenderer

class FinalizationAudioRenderer(
    private val timelineRenderer: TimelineWavRenderer = TimelineWavRenderer(),
    private val loudnessAnalyzer: LoudnessAnalyzer = LoudnessAnalyzer(),
    private val limiter: TruePeakLimiter = TruePeakLimiter()
) {
    /**
     * The destination must not exist yet. Any throwable, cancellation included, deletes the
     * destination and its .pcm temp before being rethrown, and the finally block removes the raw
     * render either way.
     */
    fun render(
        snapshot: FinalizationSnapshot,
        destination: File,
        checkCancellation: () -> Unit = {},
        onProgress: (Int) -> Unit = {}
    ): FinalizationAudioRenderResult {
        require(!destination.exists()) { "Финальный WAV уже существует" }
        // A random UUID gives each call its own raw file name.
        val rawFile = File(destination.parentFile, ".${destination.name}.${UUID.randomUUID()}.source.wav")
        try {
            // Timeline percent is scaled into 0–45 with integer division, so 50 reports 22.
            timelineRenderer.render(snapshot.project, rawFile, checkCancellation) { percent ->
                onProgress((percent * 45) / 100)
            }
            checkCancellation()
            return processRenderedWav(rawFile, snapshot.settings, destination, checkCancellation, onProgress)
        } catch (error: Throwable) {
            destination.delete()
            File(destination.parentFile, ".${destination.name}.pcm").delete()
            throw error
        } finally {
            rawFile.delete()
            File(rawFile.parentFile, ".${rawFile.name}.pcm").delete()
        }
    }

    private fun processRenderedWav(
        raw: File,
        settings: ExportFinalizationSettings,
        destination: File,
        checkCancellation: () -> Unit,
        onProgress: (Int) -> Unit
    ): FinalizationAudioRenderResult {
        val pcmTemp = File(destination.parentFile, ".${destination.name}.pcm")
        require(!pcmTemp.exists()) { "Финальная запись уже обрабатывается" }
        RandomAccessFile(raw, "r").use { input ->
            val sourceFrames = ((input.length() - WAV_HEADER_BYTES) / BYTES_PER_FRAME).coerceAtLeast(0)
            // The duration passed in is at least 1 ms, even for an empty source.
            val normalized = settings.sanitizedForDuration((sourceFrames / FRAMES_PER_MILLISECOND).coerceAtLeast(1))
            val duration = normalized.trimEndMillis!! - normalized.trimStartMillis
            val outputFrames = duration * FRAMES_PER_MILLISECOND
            // The byte total must fit the 32-bit WAV data size; a zero-length trim gives zero
            // outputFrames and fails here.
            require(outputFrames > 0 && duration * BYTES_PER_FRAME * FRAMES_PER_MILLISECOND <= MAX_WAV_PCM_BYTES) {
                "Ролик слишком длинный для WAV 48 кГц"
            }
            // Output frame k maps to source frame k + sourceOffset. For trimStart 1000 and
            // audioOffset 250 this is 36000, so output frame 0 reads source frame 36000. A
            // negative value pads the start with silence.
            val sourceOffset = (normalized.trimStartMillis - normalized.audioOffsetMillis) * FRAMES_PER_MILLISECOND

            // Reads output frames from the source; frames outside the source stay silent.
            fun readFrames(start: Long, count: Int): FloatArray {
                val samples = FloatArray(count * CHANNELS)
                // The copied range is clipped to output frames 0 until outputFrames and to
                // existing source frames. Halo frames before the start or past the end therefore
                // stay zero.
                val sourceStart = max(start, max(0L, -sourceOffset))
                val sourceEnd = min(start + count, min(outputFrames, sourceFrames - sourceOffset))
                if (sourceEnd > sourceStart) {
                    val bytes = ByteArray(((sourceEnd - sourceStart) * BYTES_PER_FRAME).toInt())
                    input.seek(WAV_HEADER_BYTES + (sourceOffset + sourceStart) * BYTES_PER_FRAME)
                    input.readFully(bytes)
                    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                    // Copying starts at the slot of sourceStart inside the requested window.
                    var index = ((sourceStart - start) * CHANNELS).toInt()
                    while (buffer.hasRemaining()) {
                        // Dividing 16-bit samples by 32768 gives floats in [-1, 1).
                        samples[index++] = buffer.short / 32768f
                    }
                }
                return samples
            }

            val accumulator = loudnessAnalyzer.accumulator()
            var sourcePeak = 0f
            for (position in 0 until outputFrames step CHUNK_FRAMES.toLong()) {
                checkCancellation()
                val count = min(CHUNK_FRAMES.toLong(), outputFrames - position).toInt()
                // Each chunk is read with 8 extra frames on both sides. Loudness gets only the
                // inner count frames, while the peak measurement receives the padded buffer with
                // frame bounds PEAK_HALO_FRAMES and count + PEAK_HALO_FRAMES.
                val samples = readFrames(position - PEAK_HALO_FRAMES, count + PEAK_HALO_FRAMES * 2)
                accumulator.add(samples, PEAK_HALO_FRAMES * CHANNELS, count * CHANNELS)
                sourcePeak = max(sourcePeak, limiter.measurePeakAmplitude(samples, PEAK_HALO_FRAMES, count + PEAK_HALO_FRAMES))
                onProgress(45 + ((position + count) * 25 / outputFrames).toInt())
            }
            // A fully silent source gives a peak of negative infinity, which turns off the peak
            // limit below.
            val beforeTruePeakDb = if (sourcePeak <= 0f) Float.NEGATIVE_INFINITY else (20.0 * log10(sourcePeak.toDouble())).toFloat()
            val before = LoudnessMeasurement(accumulator.integratedLufs(), beforeTruePeakDb)
            val gainDb = automaticGainDb(normalized.loudnessProfile, before.integratedLufs)
            // Caps the total gain so the peak ends at -1 dB or lower. A peak of -3 dB with +6 dB
            // of gain gives -4, so the total is +2 dB and the new peak is -1 dB.
            val peakLimitGainDb = if (beforeTruePeakDb.isFinite()) min(0f, -1f - beforeTruePeakDb - gainDb) else 0f
            // +2 dB becomes a linear factor of about 1.259.
            val linearGain = 10.0.pow((peakLimitGainDb + gainDb) / 20.0).toFloat()
            val finalAccumulator = loudnessAnalyzer.accumulator()
            try {
                pcmTemp.outputStream().buffered().use { stream ->
                    for (position in 0 until outputFrames step CHUNK_FRAMES.toLong()) {
                        checkCancellation()
                        val count = min(CHUNK_FRAMES.toLong(), outputFrames - position).toInt()
                        // The write pass reads without a halo and uses the same frame mapping as
                        // the measuring pass.
                        val samples = readFrames(position, count)
                        for (i in samples.indices) samples[i] = samples[i] * linearGain
                        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                        // Values are clipped to [-1, 1] and scaled by 32767 into little-endian
                        // shorts.
                        samples.forEach { bytes.putShort((it.coerceIn(-1f, 1f) * Short.MAX_VALUE).roundToInt().toShort()) }
                        // The final loudness sees the gained floats before clipping.
                        finalAccumulator.add(samples)
                        stream.write(bytes.array())
                        onProgress(70 + (((position + count) * 29) / outputFrames).toInt())
                    }
                }
                checkCancellation()
                // WavFileFinalizer turns the raw PCM temp into the destination file.
                WavFileFinalizer(channels = CHANNELS).finalize(pcmTemp, destination)
                checkCancellation()
                onProgress(100)
            } catch (error: Throwable) {
                pcmTemp.delete()
                destination.delete()
                throw error
            }
            // The after peak is the before peak plus the total gain, not a new measurement.
            // Loudness, in contrast, is measured again from the written samples.
            val after = LoudnessMeasurement(finalAccumulator.integratedLufs(), if (beforeTruePeakDb.isFinite()) beforeTruePeakDb + (peakLimitGainDb + gainDb) else Float.NEGATIVE_INFINITY)
            // appliedGainDb reports only the loudness gain, without the peak-limit reduction.
            return FinalizationAudioRenderResult(destination, before, after, gainDb)
        }
    }

    companion object {
        const val CHANNELS = 2
        const val FRAMES_PER_MILLISECOND = 48
        const val SAMPLE_RATE = 48000
        const val SOCIAL_TARGET_LUFS = -14f

        private const val CHUNK_FRAMES = 8192
        private const val MIN_AUTOMATIC_GAIN_DB = -24f
        private const val MAX_AUTOMATIC_GAIN_DB = 24f
        private const val WAV_HEADER_BYTES = 44L
        private const val BYTES_PER_FRAME = CHANNELS * 2L
        private const val MAX_WAV_PCM_BYTES = 4294967259L
        private const val PEAK_HALO_FRAMES = 8

        /**
         * Only SOCIAL with finite loudness gets gain, clamped to ±24 dB. -20 LUFS gives +6 dB, and
         * -40 LUFS gives 26, clamped to 24.
         */
        internal fun automaticGainDb(profile: LoudnessProfile, integratedLufs: Float): Float {
            if (profile != LoudnessProfile.SOCIAL || !integratedLufs.isFinite()) return 0f
            return (SOCIAL_TARGET_LUFS - integratedLufs).coerceIn(MIN_AUTOMATIC_GAIN_DB, MAX_AUTOMATIC_GAIN_DB)
        }

        /**
         * Applies the same offset-and-trim mapping to interleaved stereo floats held in memory.
         * Output frames with no source frame stay zero.
         */
        fun applyOffsetAndTrim(
            interleavedPcm: FloatArray,
            sourceDurationMillis: Long,
            settings: ExportFinalizationSettings
        ): FloatArray {
            require(interleavedPcm.size % CHANNELS == 0)
            val normalized = settings.sanitizedForDuration(sourceDurationMillis)
            val durationFrames = ((normalized.trimEndMillis!! - normalized.trimStartMillis) * FRAMES_PER_MILLISECOND).toInt()
            val output = FloatArray(durationFrames * CHANNELS)
            val sourceFrames = interleavedPcm.size / CHANNELS
            val sourceFirstFrame = normalized.trimStartMillis * FRAMES_PER_MILLISECOND - normalized.audioOffsetMillis * FRAMES_PER_MILLISECOND
            for (frame in 0 until durationFrames) {
                val sourceFrame = frame + sourceFirstFrame
                if (sourceFrame !in 0 until sourceFrames) continue
                output[frame * CHANNELS] = interleavedPcm[sourceFrame.toInt() * CHANNELS]
                output[frame * CHANNELS + 1] = interleavedPcm[sourceFrame.toInt() * CHANNELS + 1]
            }
            return output
        }
    }
}
