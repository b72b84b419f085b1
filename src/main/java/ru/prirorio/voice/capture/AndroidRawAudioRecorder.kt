/*
 * Records 16-bit PCM at 48 kHz from a chosen Android input device into a file, on a background
 * thread. start has channelNegotiator pick a channel count through three callbacks:
 * createCandidate builds a recorder, activate binds and starts it and waits for the route, and
 * release discards a rejected one. start then writes the format metadata, publishes the recorder
 * and route guard, and launches captureLoop, which reads through the CaptureReadCoordinator,
 * checks the route, applies gain and writes the bytes. pause and resume stop and restart the same
 * AudioRecord, and stop joins the worker and rethrows its error. The running and paused flags,
 * audioRecord and captureRouteGuard are shared between the caller's thread and the worker.
 */
package ru.prirorio.voice.capture

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.SystemClock
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow
import kotlin.math.roundToInt

internal class AndroidRawAudioRecorder(
    context: Context
) : RawAudioRecorder {
    /**
     * Pairs one AudioRecord built for a trial channel count with the frame-aligned buffer size it
     * was built with; activate fills routeGuard once the route settles, and start requires it to
     * be non-null.
     */
    private class AndroidCaptureCandidate(
        val recorder: AudioRecord,
        val bufferSize: Int
    ) : CaptureCandidate {
        var routeGuard: RecordingRouteGuard? = null
        override val isInitialized: Boolean
            get() = recorder.state == AudioRecord.STATE_INITIALIZED
        override val channelCount: Int
            get() = recorder.channelCount
        override val captureSampleRate: Int
            get() = recorder.sampleRate
    }

    private val inputRouter = AndroidAudioDeviceRouter(context.applicationContext)
    /**
     * pause and stop invalidate reads, and the worker drops any read result that isCurrent no
     * longer accepts, so audio read across a pause or stop is not written.
     */
    private val reads = CaptureReadCoordinator()
    private val channelNegotiator = CaptureChannelNegotiator()

    /**
     * Non-null from a successful start until stop, even after the worker thread has died; stop,
     * pause and resume all key off it.
     */
    @Volatile private var audioRecord: AudioRecord? = null
    @Volatile private var captureRouteGuard: RecordingRouteGuard? = null
    private var worker: Thread? = null
    private val running = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    private val workerError = AtomicReference<Throwable?>(null)
    /**
     * Kept so resume can size its route probe like the buffer the recorder was built with.
     */
    @Volatile private var activeBufferSize: Int = MIN_BUFFER_BYTES
    @Volatile private var configuredChannelMode =
        CaptureChannelMode.AUTO

    @Volatile override var captureStartedAtMillis: Long? = null
        private set
    @Volatile override var channelCount: Int = 1
        private set
    @Volatile var preferredDevice: AudioDeviceInfo? = null
    /**
     * Changes are refused while a capture exists, because start reads configuredChannelMode once
     * and hands it to the negotiator.
     */
    var channelMode: CaptureChannelMode
        @Synchronized get() = configuredChannelMode
        @Synchronized set(value) {
            check(
                !running.get() &&
                    audioRecord == null
            ) {
                "Capture channel mode can only change while idle"
            }
            configuredChannelMode = value
        }
    @Volatile var channelFallbackMessage: String? = null
        private set
    var onInputReady: () -> Unit = {}
    /** Gain in dB applied to the captured samples before they are written, clipped at full scale. */
    @Volatile var inputGainDb: Float = 0f
    // Android's voice processing, attached to the capture's audio session at start when on and
    // available on the device.
    @Volatile var noiseSuppression = false
    @Volatile var echoCancellation = false
    @Volatile var autoGainControl = false
    private val voiceEffects = mutableListOf<AudioEffect>()

    val activeInputDevice: AudioDeviceInfo?
        get() = audioRecord?.routedDevice
    /**
     * Message of the first error the worker recorded; stop clears it when it rethrows the error.
     */
    val captureFailureMessage: String?
        get() = workerError.get()?.message

    @Synchronized
    @Throws(IOException::class)
    override fun start(
        captureMode: CaptureMode,
        pcmOutput: File
    ) {
        check(!running.get()) { "Recording is already active" }
        // A capture whose thread failed is no longer running but still holds its recorder: stop()
        // releases it and reports the thread's error.
        if (audioRecord != null) stop()
        require(!pcmOutput.exists()) { "PCM output already exists" }
        // A null preferredDevice passes a null id to the router; if no input comes back, start
        // fails before any recorder is built.
        val device =
            inputRouter.input(preferredDevice?.id)
                ?: error("Микрофон телефона недоступен. Подключите и выберите нужный аудиовход.")

        // These locals let the finally block undo exactly the steps that completed when start
        // fails part way through.
        var startedSuccessfully = false
        // Set once the format metadata file has been written, so a later failure removes it again.
        var metadataWritten = false
        var created: AndroidCaptureCandidate? = null
        var failure: Throwable? = null
        // Status fields are reset first so that a failed start does not still show the previous
        // session's values.
        channelFallbackMessage = null
        channelCount = 1
        captureStartedAtMillis = null
        try {
            // The negotiator receives the configured mode and the device's channel counts, plus
            // callbacks to build, activate and release a candidate; its result carries the
            // accepted candidate, its channel count and whether stereo fell back to mono.
            val negotiated = channelNegotiator.negotiate(configuredChannelMode, device.channelCounts.toList(), { channels ->
                createCandidate(captureMode, channels)
            }, { candidate, channels ->
                activate(candidate, device, channels)
            }, ::release)
            val candidate = negotiated.value
            created = candidate
            // Metadata is written before the worker opens the PCM file; if any later step fails,
            // the finally block deletes it again.
            val capturedFormat = CaptureFormat(channelCount = negotiated.channelCount)
            CaptureFormatMetadata.writeAtomically(pcmOutput, capturedFormat)
            metadataWritten = true

            workerError.set(null)
            audioRecord = candidate.recorder
            attachVoiceEffects(candidate.recorder.audioSessionId)
            // Every buffer the worker writes is checked against this guard, so it must be
            // published before the thread starts.
            captureRouteGuard = checkNotNull(candidate.routeGuard)
            activeBufferSize = candidate.bufferSize
            channelCount = negotiated.channelCount
            channelFallbackMessage =
                if (negotiated.stereoFallback) "Стереозапись недоступна для выбранного входа — используется моно." else null
            // running is set before the worker starts, because captureLoop exits at once while it
            // is false.
            running.set(true)
            paused.set(false)
            captureStartedAtMillis = SystemClock.elapsedRealtime()
            // Runs on the caller's thread while the start lock is held, before the worker thread
            // exists.
            onInputReady()
            worker =
                Thread({
                        captureLoop(
                            candidate.recorder,
                            pcmOutput,
                            candidate.bufferSize,
                            capturedFormat.bytesPerFrame
                        )
                    }, "voice-pcm-capture").also { it.start() }
            startedSuccessfully = true
        } catch (error: Throwable) {
            failure = error
        } finally {
            if (!startedSuccessfully) {
                running.set(false)
                paused.set(false)
                audioRecord = null
                captureRouteGuard = null
                worker = null
                captureStartedAtMillis = null
                // created is set only after negotiation returned, so candidates rejected inside
                // negotiate are left to its release callback.
                created?.let(::release)
                releaseVoiceEffects()
                if (metadataWritten) CaptureFormatMetadata.deleteIfExists(pcmOutput)
            }
        }
        // Rethrown only after cleanup, so the caller gets the original error and no leftover
        // recorder.
        failure?.let { throw it }
    }

    /**
     * Order matters: running and the coordinator are cleared first so the worker stops writing,
     * recorder.stop ends a pending read, and then the worker gets up to 5 s to exit. If it is
     * still alive, this throws and leaves the recorder and state as they were.
     */
    override fun stop() {
        val recorder = audioRecord ?: error("Recording is not active")
        val activeWorker = worker ?: error("Recording worker is missing")
        running.set(false)
        reads.invalidate()
        runCatching { recorder.stop() }
        activeWorker.join(STOP_TIMEOUT_MILLIS)
        if (activeWorker.isAlive)
            error("Microphone capture did not stop in time")
        releaseVoiceEffects()
        recorder.release()
        audioRecord = null
        captureRouteGuard = null
        worker = null
        paused.set(false)
        // The recorder is released before the worker's error is thrown, and getAndSet clears the
        // error so the next start begins clean.
        workerError.getAndSet(null)?.let { throw it }
    }

    /**
     * paused is claimed atomically before stopping, so the worker already discards reads; if
     * recorder.stop fails, the flag is put back and the error rethrown.
     */
    override fun pause() {
        val recorder = audioRecord ?: error("Recording is not active")
        check(paused.compareAndSet(false, true)) { "Recording is already paused" }
        reads.invalidate()
        runCatching { recorder.stop() }.onFailure {
            paused.set(false)
            throw it
        }
    }

    /**
     * resume restarts the recorder, waits for the route to settle on the device that activate set
     * as preferred, replaces the route guard and rechecks the format against the session's channel
     * count. paused is cleared only after all of this; on any failure it stays set and the
     * recorder is stopped again.
     */
    override fun resume() {
        val recorder = audioRecord ?: error("Recording is not active")
        check(paused.get()) { "Recording is not paused" }
        runCatching {
            recorder.startRecording()
            captureRouteGuard = reads.exclusive {
                awaitInputRoute(
                    recorder,
                    checkNotNull(recorder.preferredDevice).id,
                    activeBufferSize
                ).also {
                    verifyActiveCaptureFormat(recorder, channelCount)
                }
            }
            paused.set(false)
        }.onFailure {
            paused.set(true)
            runCatching { recorder.stop() }
            throw it
        }
    }

    /**
     * Polls the routed device and drains the recorder with non-blocking reads. It returns only
     * when the guard accepts the route and a read comes back empty, so audio buffered before the
     * route settled is thrown away. A negative read fails at once, and 500 ms without success
     * fails too. It sleeps 5 ms only when nothing was read; while data is still draining, it loops
     * at once.
     */
    private fun awaitInputRoute(
        recorder: AudioRecord,
        expectedId: Int,
        bufferSize: Int
    ): RecordingRouteGuard {
        val guard = RecordingRouteGuard(expectedId)
        val startedAt = SystemClock.elapsedRealtime()
        val probe = ByteArray(bufferSize)
        while (true) {
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            val routed = recorder.routedDevice?.id
            val routeReady = guard.verify(routed, elapsed)
            val read = recorder.read(probe, 0, probe.size, AudioRecord.READ_NON_BLOCKING)
            // The route counts as settled once the guard accepts it and the pending audio is drained.
            when {
                read < 0 ->
                    error("Не удалось подготовить выбранный микрофон: $read")
                routeReady && read == 0 ->
                    return guard
                elapsed >= ROUTE_SETTLE_TIMEOUT_MILLIS ->
                    error("Не удалось подготовить выбранный микрофон. Повторите запись.")
            }
            if (read == 0) Thread.sleep(5)
        }
    }

    /**
     * Runs on the worker thread and owns the output stream; any error ends the loop and is kept
     * for stop.
     */
    private fun captureLoop(
        recorder: AudioRecord,
        output: File,
        bufferSize: Int,
        frameBytes: Int
    ) {
        try {
            BufferedOutputStream(FileOutputStream(output)).use { stream ->
                val buffer = ByteArray(bufferSize)
                while (running.get()) {
                    val readResult = reads.readWhen(
                        eligible = { running.get() && !paused.get() },
                        block = {
                            recorder.read(buffer, 0, buffer.size)
                        }
                    )
                    // A null result means the coordinator did not run the read, here while paused
                    // or stopping, so the loop waits 10 ms and tries again.
                    if (readResult == null) {
                        Thread.sleep(10)
                        continue
                    }
                    if (!reads.isCurrent(readResult)) continue
                    val read = readResult.count
                    if (read > 0) {
                        // Reads must hold whole frames: 2 bytes per frame for mono, 4 for stereo;
                        // for example, 4096 stereo bytes are 1024 frames.
                        check(read % frameBytes == 0) {
                            "Microphone returned an incomplete PCM frame"
                        }
                        // The route is sampled after the read, and then state is checked again,
                        // since a pause or stop can happen while read blocks.
                        val observedRoute = recorder.routedDevice?.id
                        if (!running.get() || paused.get()) continue
                        if (!reads.isCurrent(readResult)) continue
                        // Elapsed 0 is passed here, unlike the settle loop. A route rejection
                        // during pause, stop or invalidation only drops the buffer; otherwise it
                        // ends the worker.
                        try {
                            checkNotNull(captureRouteGuard).verify(observedRoute, 0L)
                        } catch (error: IllegalStateException) {
                            if (!running.get() || paused.get() || !reads.isCurrent(readResult)) continue
                            throw error
                        }
                        // Gain work is skipped at exactly 0 dB; the value is read once per buffer,
                        // so a change applies from the next buffer.
                        inputGainDb.takeIf { it != 0f }?.let { applyGain(buffer, read, it) }
                        stream.write(buffer, 0, read)
                    } else {
                        // Empty or negative reads are ignored while paused, end the loop after
                        // stop, and are an error only for a read that is still current.
                        if (paused.get()) continue
                        if (!running.get()) break
                        check(!reads.isCurrent(readResult)) {
                            "Microphone read failed with code $read"
                        }
                    }
                }
                // Flushed only on a normal exit; use still closes the stream when the loop throws.
                stream.flush()
            }
        } catch (error: Throwable) {
            // Only the first error is kept; stop rethrows it.
            workerError.compareAndSet(null, error)
        } finally {
            // Clearing running lets start pass its check after the worker dies, while audioRecord
            // stays set until stop releases it.
            running.set(false)
        }
    }

    /**
     * Samples are little-endian signed 16-bit: the low byte is masked and the high byte keeps its
     * sign. The factor is 10^(dB/20), so +6 dB gives about 1.995, and a sample of 20000 becomes
     * 39905, which is clipped to 32767.
     */
    private fun applyGain(buffer: ByteArray, bytes: Int, gainDb: Float) {
        val gain = 10f.pow(gainDb / 20f)
        for (i in 0 until bytes step PCM_BYTES_PER_SAMPLE) {
            val sample = (buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)
            val scaled = (sample * gain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            buffer[i] = scaled.toByte()
            buffer[i + 1] = (scaled shr 8).toByte()
        }
    }

    /**
     * Each effect is created only when its flag is on and the platform reports it available; a
     * null from create is skipped. The flags are read only here, so changing them later does not
     * touch a running capture.
     */
    private fun attachVoiceEffects(session: Int) {
        if (noiseSuppression && NoiseSuppressor.isAvailable()) NoiseSuppressor.create(session)?.let(voiceEffects::add)
        if (echoCancellation && AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(session)?.let(voiceEffects::add)
        if (autoGainControl && AutomaticGainControl.isAvailable()) AutomaticGainControl.create(session)?.let(voiceEffects::add)
        voiceEffects.forEach { it.enabled = true }
    }

    /**
     * Release errors are ignored so every effect is tried, and the list is emptied for the next
     * start.
     */
    private fun releaseVoiceEffects() {
        voiceEffects.forEach { runCatching { it.release() } }
        voiceEffects.clear()
    }

    /**
     * Two channels select the stereo mask and any other count selects mono. A non-positive minimum
     * size from getMinBufferSize counts as unsupported. The buffer is at least 4096 bytes, rounded
     * up to whole frames. Builder failures become CaptureFormatUnavailableException, while
     * SecurityException passes through unchanged.
     */
    private fun createCandidate(
        mode: CaptureMode,
        channels: Int
    ): AndroidCaptureCandidate {
        val channelMask =
            if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        if (minimum <= 0)
            throw CaptureFormatUnavailableException(
                "Device does not support $channels-channel 48 kHz PCM capture"
            )
        val frameBytes = channels * PCM_BYTES_PER_SAMPLE
        val size = alignToFrame(maxOf(minimum, MIN_BUFFER_BYTES), frameBytes)
        val recorder = try {
            AudioRecord
                .Builder()
                .setAudioSource(mode.audioSource)
                .setAudioFormat(
                    AudioFormat
                        .Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(channelMask)
                        .build()
                )
                .setBufferSizeInBytes(size)
                .build()
        } catch (error: SecurityException) {
            throw error
        } catch (error: IllegalArgumentException) {
            throw CaptureFormatUnavailableException("Microphone format is not supported", error)
        } catch (error: UnsupportedOperationException) {
            throw CaptureFormatUnavailableException("Microphone format is not supported", error)
        } catch (error: IllegalStateException) {
            throw CaptureFormatUnavailableException("Microphone format is not supported", error)
        }
        return AndroidCaptureCandidate(recorder, size)
    }

    /**
     * Binds the recorder to the device, starts it, waits for the route to settle and then checks
     * the format Android actually granted; a refused setPreferredDevice fails before recording
     * starts.
     */
    private fun activate(
        candidate: AndroidCaptureCandidate,
        requestedDevice: AudioDeviceInfo,
        requestedChannelCount: Int
    ) {
        val recorder = candidate.recorder
        check(
            recorder.setPreferredDevice(requestedDevice)
        ) { "Не удалось подключить выбранный аудиовход" }
        try {
            recorder.startRecording()
        } catch (error: SecurityException) {
            throw error
        } catch (error: IllegalStateException) {
            throw CaptureFormatUnavailableException(
                "Could not start the requested microphone format",
                error
            )
        }
        candidate.routeGuard =
            awaitInputRoute(
                recorder,
                requestedDevice.id,
                candidate.bufferSize
            )
        verifyActiveCaptureFormat(recorder, requestedChannelCount)
    }

    /**
     * Runs only on API 29 and later, and only when an active configuration is reported. Client
     * values of zero or less count as unknown and are not compared. A stereo request on an input
     * whose device-side format is mono is rejected.
     */
    private fun verifyActiveCaptureFormat(
        recorder: AudioRecord,
        requestedChannelCount: Int
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val configuration = recorder.activeRecordingConfiguration ?: return
        val client = configuration.clientFormat
        val clientChanged = (client.channelCount > 0 &&
                client.channelCount != requestedChannelCount) ||
            (client.sampleRate > 0 && client.sampleRate != SAMPLE_RATE)
        if (clientChanged) {
            throw CaptureFormatUnavailableException(
                "Android changed the requested client capture format"
            )
        }
        val hardware = configuration.format
        if (requestedChannelCount == 2 &&
            hardware.channelCount == 1
        ) {
            throw CaptureFormatUnavailableException(
                "The selected input exposes mono device audio"
            )
        }
    }

    /**
     * stop is attempted only while recording, and both steps swallow errors, so release is still
     * reached.
     */
    private fun release(candidate: AndroidCaptureCandidate) {
        runCatching {
            if (
                candidate.recorder.recordingState ==
                    AudioRecord.RECORDSTATE_RECORDING
            ) {
                candidate.recorder.stop()
            }
        }
        runCatching { candidate.recorder.release() }
    }

    /**
     * Rounds up to a multiple of frameBytes: 4098 with 4-byte frames gives 4100, and 4096 stays
     * 4096.
     */
    private fun alignToFrame(bytes: Int, frameBytes: Int): Int =
        ((bytes + frameBytes - 1) / frameBytes) * frameBytes

    private companion object {
        const val SAMPLE_RATE = 48_000
        const val PCM_BYTES_PER_SAMPLE = 2
        const val MIN_BUFFER_BYTES = 4_096
        const val STOP_TIMEOUT_MILLIS = 5_000L
        const val ROUTE_SETTLE_TIMEOUT_MILLIS = 500L
    }
}
