/*
 * Decodes the first audio track of a media file with MediaExtractor and MediaCodec and turns each
 * decoded buffer into 16-bit mono or stereo PCM. The PCM is resampled to 48 kHz by Sonic and
 * streamed as raw bytes into the target file. decode runs a loop that feeds compressed samples to
 * the codec and drains decoded buffers. queuePcm passes each converted buffer through the
 * resampler, or straight on when it is inactive, and writePcm copies bytes out in chunks, calling
 * checkSpace first and enforcing a size ceiling. Timestamp gaps become silence and overlaps are
 * dropped, so output length follows presentation times.
 */
package ru.prirorio.voice.media

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object ImportedAudioDecoder {
    /**
     * Target rate set on the resampler; the decoded rate is only its input side.
     */
    private const val OUTPUT_SAMPLE_RATE_HZ = 48_000
    /**
     * Each dequeue call waits at most 10 ms, so the loop keeps reaching the cancellation and idle
     * checks.
     */
    private const val DECODER_TIMEOUT_US = 10_000L
    /**
     * If no input is queued and no output buffer is released for this long, decode fails.
     */
    private const val OUTPUT_IDLE_LIMIT_MS = 15_000L
    /**
     * Used both as the output stream's buffer size and as the largest chunk writePcm copies at
     * once.
     */
    private const val PCM_WRITE_BYTES = 64 * 1024
    /**
     * Silence is generated in pieces of at most this many frames; a 5000-frame gap becomes 2048 +
     * 2048 + 904.
     */
    private const val SILENCE_GAP_FRAMES = 2_048

    /**
     * When timelineOriginUs is given, buffer timestamps are measured from it, so audio starting
     * later is preceded by silence; otherwise the first data buffer's timestamp is the origin.
     * checkSpace runs before every chunk written and may throw to abort. Returns the output
     * channel count, which is 1 or 2 on success.
     */
    suspend fun decode(
        source: File,
        pcm: File,
        timelineOriginUs: Long? = null,
        checkSpace: () -> Unit,
    ): Int {
        val extractor = MediaExtractor()
        // Only the output rate is set here; the input side is configured once the decoded format
        // is known.
        val resampler = SonicAudioProcessor().apply { setOutputSampleRateHz(OUTPUT_SAMPLE_RATE_HZ) }
        var codec: MediaCodec? = null
        return try {
            extractor.setDataSource(source.path)
            // Picks the first track whose MIME type starts with audio/ and ignores all other
            // tracks.
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("В файле нет звуковой дорожки")
            extractor.selectTrack(trackIndex)

            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            val info = MediaCodec.BufferInfo()
            var decoderInputFinished = false
            var decoderFinished = false
            var resamplerConfigured = false
            // Container values serve as a start; an INFO_OUTPUT_FORMAT_CHANGED before the first
            // data buffer replaces them.
            var inputSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var inputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Assumed 16-bit unless the codec's output format reports KEY_PCM_ENCODING.
            var inputEncoding = AudioFormat.ENCODING_PCM_16BIT
            var outputChannels = 0
            var firstOutputUs = timelineOriginUs
            // Frames at the decoded rate passed to the resampler, silence included; compared with
            // timestamp-derived positions.
            var emittedFrames = 0L
            // Running byte total of the file, threaded through queuePcm and writePcm.
            var pcmBytes = 0L
            // Reset whenever input is queued or output released; read by the idle check at the end
            // of each iteration.
            var lastOutputClock = SystemClock.elapsedRealtime()

            BufferedOutputStream(FileOutputStream(pcm), PCM_WRITE_BYTES).use { output ->
                while (!decoderFinished) {
                    // Cancellation throws here, and the outer finally still releases the codec and
                    // extractor.
                    coroutineContext.ensureActive()

                    if (!decoderInputFinished) {
                        val inputIndex = codec.dequeueInputBuffer(DECODER_TIMEOUT_US)
                        if (inputIndex >= 0) {
                            val input = codec.getInputBuffer(inputIndex)!!
                            val size = extractor.readSampleData(input, 0)
                            // A negative size means the extractor has no more samples, so an empty
                            // end-of-stream buffer is queued instead.
                            if (size < 0) {
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                )
                                decoderInputFinished = true
                            } else {
                                // The extractor's timestamp travels with the sample so decoded
                                // buffers carry the times used for gap detection.
                                codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                            lastOutputClock = SystemClock.elapsedRealtime()
                        }
                    }

                    // Other negative results such as INFO_TRY_AGAIN_LATER fall into the else
                    // branch and are ignored.
                    when (val outputIndex = codec.dequeueOutputBuffer(info, DECODER_TIMEOUT_US)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // A change after the resampler is configured would break its rate and
                            // channel setup, so it fails instead.
                            check(!resamplerConfigured) { "Формат звука изменился внутри файла" }
                            val changed = codec.outputFormat
                            inputSampleRate = changed.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            inputChannels = changed.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            inputEncoding = if (changed.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                changed.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            } else {
                                AudioFormat.ENCODING_PCM_16BIT
                            }
                        }
                        else -> if (outputIndex >= 0) try {
                            // Empty and codec-config buffers produce no audio, but their
                            // end-of-stream flag is still read below.
                            if (
                                info.size > 0 &&
                                info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                            ) {
                                require(inputChannels in 1..8 && inputSampleRate > 0)
                                require(
                                    inputEncoding == AudioFormat.ENCODING_PCM_16BIT ||
                                        inputEncoding == AudioFormat.ENCODING_PCM_FLOAT,
                                ) { "Неподдерживаемый формат PCM" }

                                if (!resamplerConfigured) {
                                    // Stereo stays stereo; mono and anything above two channels
                                    // become mono.
                                    outputChannels = if (inputChannels == 2) 2 else 1
                                    resampler.configure(
                                        AudioProcessor.AudioFormat(
                                            inputSampleRate,
                                            outputChannels,
                                            C.ENCODING_PCM_16BIT,
                                        ),
                                    )
                                    // Makes the configuration take effect before any input is
                                    // queued.
                                    resampler.flush(AudioProcessor.StreamMetadata.DEFAULT)
                                    resamplerConfigured = true
                                }

                                val decodedOutput = codec.getOutputBuffer(outputIndex)!!
                                val decodedPcm = decodedOutput.order(ByteOrder.LITTLE_ENDIAN).apply {
                                    position(info.offset)
                                    limit(info.offset + info.size)
                                }
                                val bytesPerSample =
                                    if (inputEncoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
                                // For example, 4096 bytes of stereo 16-bit audio give 4096 / 2 / 2
                                // = 1024 frames.
                                val frameCount = info.size / inputChannels / bytesPerSample
                                val bufferStartUs = firstOutputUs ?: info.presentationTimeUs.also {
                                    firstOutputUs = it
                                }
                                // Where this buffer should start, in input frames: a timestamp
                                // 20,000 µs after the origin at 44,100 Hz gives round(20,000 ×
                                // 44,100 / 1,000,000) = 882.
                                val expectedFrames = kotlin.math.round(
                                    (info.presentationTimeUs - bufferStartUs) *
                                        inputSampleRate / 1_000_000.0,
                                ).toLong()
                                // Fill a timestamp gap with silence
                                while (expectedFrames - emittedFrames > 2) {
                                    coroutineContext.ensureActive()
                                    val frames = minOf(
                                        SILENCE_GAP_FRAMES.toLong(),
                                        expectedFrames - emittedFrames,
                                    ).toInt()
                                    val silence = ByteBuffer
                                        .allocateDirect(frames * outputChannels * 2)
                                        .order(ByteOrder.nativeOrder())
                                    pcmBytes = queuePcm(resampler, silence, output, pcmBytes, checkSpace)
                                    emittedFrames += frames
                                }

                                // Skip frames that overlap audio already written
                                val overlapFrames = emittedFrames - expectedFrames
                                // With 1000 frames emitted and 990 expected, 10 frames are
                                // skipped; the cap at frameCount drops a fully repeated buffer.
                                val skipFrames = if (overlapFrames > 2) {
                                    minOf(
                                        frameCount.toLong(),
                                        overlapFrames,
                                    ).toInt()
                                } else {
                                    0
                                }
                                // Skips whole frames in the source layout, so the position
                                // advances by the input channel count times the sample size.
                                decodedPcm.position(
                                    decodedPcm.position() +
                                        skipFrames * inputChannels * bytesPerSample,
                                )
                                val framesToQueue = frameCount - skipFrames
                                // For up to two channels outputChannels equals inputChannels, so
                                // each input sample becomes one output short.
                                val pcmFrames = ByteBuffer
                                    .allocateDirect(framesToQueue * outputChannels * 2)
                                    .order(ByteOrder.nativeOrder())
                                repeat(framesToQueue) {
                                    if (inputChannels <= 2) {
                                        repeat(inputChannels) {
                                            // Clamping matters for float input: 1.0 scales to
                                            // 32768, which becomes 32767.
                                            pcmFrames.putShort(
                                                decodedPcm.readSample(inputEncoding)
                                                    .toInt()
                                                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                                                    .toShort(),
                                            )
                                        }
                                    } else {
                                        // More than two channels are mixed down to mono
                                        var sample = 0.0
                                        // Averages all channels into one sample before clamping.
                                        repeat(inputChannels) { sample += decodedPcm.readSample(inputEncoding) }
                                        pcmFrames.putShort(
                                            (sample / inputChannels)
                                                .toInt()
                                                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                                                .toShort(),
                                        )
                                    }
                                }
                                // Makes the written bytes readable from position zero.
                                pcmFrames.flip()
                                pcmBytes = queuePcm(resampler, pcmFrames, output, pcmBytes, checkSpace)
                                emittedFrames += framesToQueue
                            }
                            // The end-of-stream flag ends the loop even when it arrives on an
                            // empty buffer.
                            decoderFinished = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            lastOutputClock = SystemClock.elapsedRealtime()
                        } finally {
                            codec.releaseOutputBuffer(outputIndex, false)
                        }
                    }

                    if (SystemClock.elapsedRealtime() - lastOutputClock >= OUTPUT_IDLE_LIMIT_MS) {
                        error("Декодер не отвечает. Файл не импортирован")
                    }
                }

                // The resampler may hold buffered samples; after end of stream, output is drained
                // until it reports ended.
                if (resamplerConfigured && resampler.isActive) {
                    resampler.queueEndOfStream()
                    while (!resampler.isEnded) {
                        pcmBytes = writePcm(resampler.output, output, pcmBytes, checkSpace)
                    }
                }
                // Fewer than 96 bytes in total is treated as a file without audio.
                require(pcmBytes >= 96L) { "В файле нет звуковых данных" }
                // Only configured output reaches pcmBytes, so a successful call returns 1 or 2.
                outputChannels
            }
        } finally {
            codec?.let {
                // stop can throw when the codec never started, for example after a failed
                // configure; release must still run.
                runCatching { it.stop() }
                it.release()
            }
            extractor.release()
            // Returns the resampler to its unconfigured state.
            resampler.reset()
        }
    }

    /**
     * When active, input is queued and whatever output Sonic has ready is written now; the rest is
     * drained at the end of decode. Returns the new byte total.
     */
    private fun queuePcm(
        resampler: SonicAudioProcessor,
        input: ByteBuffer,
        output: BufferedOutputStream,
        written: Long,
        checkSpace: () -> Unit,
    ): Long = if (resampler.isActive) {
        resampler.queueInput(input)
        writePcm(resampler.output, output, written, checkSpace)
    } else {
        writePcm(input, output, written, checkSpace)
    }

    private fun writePcm(
        pcm: ByteBuffer,
        output: BufferedOutputStream,
        written: Long,
        checkSpace: () -> Unit,
    ): Long {
        // With nothing remaining the array is empty and the loop below does not run.
        val chunk = ByteArray(minOf(PCM_WRITE_BYTES, pcm.remaining()))
        var updated = written
        while (pcm.hasRemaining()) {
            // Runs before each chunk, so an exception stops writing and leaves a partial file.
            checkSpace()
            val bytes = minOf(chunk.size, pcm.remaining())
            pcm.get(chunk, 0, bytes)
            updated += bytes
            // The check comes before the write, so a chunk that would pass 0xFFFF_FFF0 bytes is
            // never written.
            require(updated <= 0xFFFF_FFF0L) {
                "Аудио превышает размер PCM WAV (4 ГБ)"
            }
            output.write(chunk, 0, bytes)
        }
        return updated
    }

    /**
     * Float samples are scaled by 32768, and NaN or infinite values become 0. Both branches read
     * in the buffer's byte order and advance its position.
     */
    private fun ByteBuffer.readSample(encoding: Int): Double =
        if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            float.toDouble().takeIf { it.isFinite() }?.times(Short.MAX_VALUE + 1) ?: 0.0
        } else {
            short.toDouble()
        }
}
