/*
 * Runs one take at a time on a RawAudioRecorder and publishes every outcome as a RecorderState.
 * start streams raw PCM into a file named from the monotonic clock, stop checks the format
 * metadata and converts the PCM to WAV with a frame-based duration, and cancel discards the take.
 * Pause and resume time is accumulated separately so elapsed time excludes pauses. All mutating
 * calls are synchronized, and state is volatile so readers see the latest value without taking the
 * lock.
 */
package ru.prirorio.voice.capture

import java.io.File
import kotlin.math.max

class RecordingController(
    private val captureMode: CaptureMode,
    private val recordingsDirectory: File,
    private val recorder: RawAudioRecorder,
    private val monotonicMillis: () -> Long,
    private val wavFinalizer: WavFileFinalizer = WavFileFinalizer()
) {
    @Volatile
    var state: RecorderState = RecorderState.Idle(captureMode)
        private set

    /**
     * Clock value when the current pause began; non-null means the take is paused.
     */
    private var pausedAtMillis: Long? = null
    /**
     * Total paused time of the current take, subtracted from the elapsed time and reset by start
     * and cancel.
     */
    private var accumulatedPauseMillis: Long = 0L

    @Synchronized
    fun start(): RecorderState {
        // Only an active take blocks a start, so a new take may begin from Idle, Ready or Failed.
        check(state !is RecorderState.Recording) { "Recording is already active" }
        if (!recordingsDirectory.exists() && !recordingsDirectory.mkdirs()) {
            error("Could not create recordings directory")
        }
        val startedAt = monotonicMillis()
        pausedAtMillis = null
        accumulatedPauseMillis = 0L
        val output = File(recordingsDirectory, "take-$startedAt-capture-v1.pcm")
        if (output.exists()) error("Recording output already exists")
        // Remembered so that cleanup after a failed start removes only metadata this call created.
        val metadataExisted = CaptureFormatMetadata.fileFor(output).exists()
        // Only stop the recorder on failure if it was actually started.
        var recorderStarted = false
        return try {
            recorder.start(captureMode, output)
            recorderStarted = true
            val format = CaptureFormatMetadata.read(output)
            check(format.channelCount == recorder.channelCount) {
                "Capture format metadata does not match the negotiated channel count"
            }
            // Prefers the start time reported by the recorder, falling back to the clock value
            // read before starting.
            RecorderState.Recording(captureMode, recorder.captureStartedAtMillis ?: startedAt, output)
                .also { state = it }
        } catch (error: Throwable) {
            if (recorderStarted) runCatching { recorder.stop() }
            // Metadata is removed only when no PCM was written and it did not exist before this
            // call.
            if (!output.isFile && !metadataExisted) CaptureFormatMetadata.deleteIfExists(output)
            RecorderState.Failed(
                captureMode = captureMode,
                message = error.message ?: "Не удалось начать запись",
                recoverablePcm = output.takeIf(File::isFile)
            ).also { state = it }
        }
    }

    @Synchronized
    fun pause() {
        check(state is RecorderState.Recording) { "Recording is not active" }
        check(pausedAtMillis == null) { "Recording is already paused" }
        recorder.pause()
        pausedAtMillis = monotonicMillis()
    }

    @Synchronized
    fun resume() {
        check(state is RecorderState.Recording) { "Recording is not active" }
        val pausedAt = pausedAtMillis ?: error("Recording is not paused")
        recorder.resume()
        // Example: paused at 5000 and resumed at 7000 adds 2000 ms.
        accumulatedPauseMillis += monotonicMillis() - pausedAt
        pausedAtMillis = null
    }

    @Synchronized
    fun isPaused(): Boolean = pausedAtMillis != null

    @Synchronized
    fun elapsedDurationMillis(): Long {
        val current = state as? RecorderState.Recording ?: return 0L
        val endedAt = pausedAtMillis ?: monotonicMillis()
        // Example: started at 1000, now 9000, with 2000 ms paused, this gives 6000; a frozen
        // endpoint while paused keeps the value still, and the result is never below zero.
        return max(0L, endedAt - current.startedAtMillis - accumulatedPauseMillis)
    }

    @Synchronized
    fun stop(): RecorderState {
        val current = state as? RecorderState.Recording
            ?: error("Recording is not active")
        return try {
            val stoppedAt = monotonicMillis()
            // Stopping while paused closes the open pause so the counters end consistent.
            pausedAtMillis?.let { accumulatedPauseMillis += stoppedAt - it }
            pausedAtMillis = null
            recorder.stop()
            val format = CaptureFormatMetadata.read(current.pcmFile)
            check(format.channelCount == recorder.channelCount) { "Capture channel count changed during recording" }
            // The file must hold whole frames; with 4 bytes per frame, a 96,002-byte file fails
            // here.
            check(current.pcmFile.length() % format.bytesPerFrame == 0L) { "Запись содержит неполный PCM-кадр" }
            val frameCount = current.pcmFile.length() / format.bytesPerFrame
            check(frameCount > 0L) { "Запись не содержит аудиоданных" }
            val wav = File(recordingsDirectory, "${current.pcmFile.nameWithoutExtension}.wav")
            wavFinalizer.finalize(current.pcmFile, wav, format)
            // Removes the format metadata of the take once the WAV exists.
            CaptureFormatMetadata.deleteIfExists(current.pcmFile)
            // Duration comes from the frame count at 48 kHz, not from the clock, so 96,000 frames
            // give 2000 ms, and at least 1 ms is reported.
            RecorderState.Ready(captureMode, wav, max(1L, frameCount * 1_000L / PCM_SAMPLE_RATE))
                .also { state = it }
        } catch (error: Throwable) {
            // Keeps the PCM file when it is still on disk so the take can be recovered.
            RecorderState.Failed(
                captureMode = captureMode,
                message = error.message ?: "Не удалось завершить запись",
                recoverablePcm = current.pcmFile.takeIf(File::isFile)
            ).also { state = it }
        }
    }

    @Synchronized
    fun cancel(): RecorderState {
        val current = state as? RecorderState.Recording
            ?: error("Recording is not active")
        try {
            recorder.stop()
            current.pcmFile.delete()
            CaptureFormatMetadata.deleteIfExists(current.pcmFile)
            pausedAtMillis = null
            accumulatedPauseMillis = 0L
            return RecorderState.Idle(captureMode).also { state = it }
        } catch (error: Throwable) {
            // Even when stopping fails, the partial take is removed and Failed carries no
            // recoverable file.
            current.pcmFile.delete()
            CaptureFormatMetadata.deleteIfExists(current.pcmFile)
            pausedAtMillis = null
            accumulatedPauseMillis = 0L
            return RecorderState.Failed(captureMode, error.message ?: "Не удалось отменить запись", null)
                .also { state = it }
        }
    }

    private companion object {
        // Sample rate used to convert the recorded frame count into a duration.
        const val PCM_SAMPLE_RATE = 48_000L
    }
}
