/*
 * Builds numbered, range-clamped diagnostic samples, buffers them in a DiagnosticQueue and ships
 * them in batches through the injected sender. enqueue stamps each sample with this instance's
 * next sequence number and clamps every metric it is given before offering the sample to the
 * queue. flushOnce takes up to ten queued samples, wraps them with the session, app version and
 * sdk, and acknowledges them to the queue only when the sender returns true. A thrown exception
 * counts as a failed send, so the same samples are offered again on the next flushOnce call.
 */
package ru.prirorio.voice.diagnostics

import java.util.concurrent.atomic.AtomicLong

internal class DiagnosticDispatcher(
    private val session: String,
    private val appVersion: String,
    private val sdk: Int,
    private val sender: (DiagnosticPayload) -> Boolean,
) {
    private val queue = DiagnosticQueue()
    /**
     * Starts at 0 and is read with incrementAndGet, so the first sample gets 1. Because it is
     * atomic, concurrent enqueue calls each get a distinct number.
     */
    private val seq = AtomicLong(0)

    val pendingCount: Int
        get() = queue.size

    fun clear() {
        queue.clear()
    }

    fun enqueue(
        event: DiagnosticEvent,
        code: Int? = null,
        count: Int? = null,
        elapsedMs: Long? = null,
        percent: Int? = null,
        stage: Int? = null,
        cause: Int? = null,
        codecRole: Int? = null,
        codecVendor: Int? = null,
        codecMime: Int? = null,
        nativeCode: Int? = null,
        transient: Int? = null,
        cacheHit: Int? = null,
        audioMiB: Int? = null,
        videoLayers: Int? = null,
        videoClips: Int? = null,
        activeVideos: Int? = null,
        outputWidth: Int? = null,
        outputHeight: Int? = null,
        outputFps: Int? = null,
        outputKbps: Int? = null,
        availMemMiB: Int? = null,
        avcInputs: Int? = null,
        hevcInputs: Int? = null,
        maxInputWidth: Int? = null,
        maxInputHeight: Int? = null,
        sourceProbeFailures: Int? = null,
    ) {
        // A null argument stays null, so that field is left unset. A non-null argument is clamped
        // to its range, so a percent of 150 becomes 100 and an elapsedMs of -5 becomes 0.
        val sample = DiagnosticSample(
            name = event,
            seq = seq.incrementAndGet(),
            code = code?.coerceIn(-999_999, 999_999),
            count = count?.coerceIn(0, 1_000),
            elapsedMs = elapsedMs?.coerceIn(0L, 86_400_000L),
            percent = percent?.coerceIn(0, 100),
            stage = stage?.coerceIn(0, 99),
            cause = cause?.coerceIn(0, 99),
            codecRole = codecRole?.coerceIn(0, 4),
            codecVendor = codecVendor?.coerceIn(0, 15),
            codecMime = codecMime?.coerceIn(0, 15),
            nativeCode = nativeCode?.coerceIn(-999_999, 999_999),
            transient = transient?.coerceIn(0, 1),
            cacheHit = cacheHit?.coerceIn(0, 1),
            audioMiB = audioMiB?.coerceIn(0, 4_096),
            videoLayers = videoLayers?.coerceIn(0, 100),
            videoClips = videoClips?.coerceIn(0, 1_000),
            activeVideos = activeVideos?.coerceIn(0, 100),
            outputWidth = outputWidth?.coerceIn(0, 8_192),
            outputHeight = outputHeight?.coerceIn(0, 8_192),
            outputFps = outputFps?.coerceIn(0, 240),
            outputKbps = outputKbps?.coerceIn(0, 200_000),
            availMemMiB = availMemMiB?.coerceIn(0, 262_144),
            avcInputs = avcInputs?.coerceIn(0, 100),
            hevcInputs = hevcInputs?.coerceIn(0, 100),
            maxInputWidth = maxInputWidth?.coerceIn(0, 8_192),
            maxInputHeight = maxInputHeight?.coerceIn(0, 8_192),
            sourceProbeFailures = sourceProbeFailures?.coerceIn(0, 100),
        )
        queue.offer(sample)
    }

    fun flushOnce(): Boolean {
        val batch = queue.peekBatch(10)
        // An empty queue counts as a successful flush, and the sender is not called.
        if (batch.isEmpty()) return true
        val sent = try {
            sender(DiagnosticPayload(
                session = session,
                appVersion = appVersion,
                sdk = sdk,
                events = batch,
            ))
        } catch (_: Exception) {
            // An exception from the sender is treated the same as the sender returning false.
            false
        }
        // Unsent samples stay queued for the next attempt.
        if (sent) queue.acknowledge(batch)
        return sent
    }
}
