/*
 * Validates one batch of diagnostic samples and writes it as a compact JSON object built by hand.
 * The init block rejects a malformed batch at construction, so toJson only runs on a 32-character
 * lowercase hex session, a three-part numeric version, an SDK level from 24 to 100 and one to 25
 * events. Each event writes its wire name and seq first, then only the optional fields that are
 * non-null, always in the same fixed order.
 */
package ru.prirorio.voice.diagnostics

internal data class DiagnosticPayload(val session: String, val appVersion: String, val sdk: Int, val events: List<DiagnosticSample>) {
    init {
        // A failed require throws IllegalArgumentException from the constructor. For example,
        // "1.2.3" passes but "1.2" and "1.2.3-beta" do not. The limit of 25 events is the same as
        // the largest batch DiagnosticQueue.peekBatch returns.
        require(session.matches(Regex("[0-9a-f]{32}"))); require(appVersion.matches(Regex("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}"))); require(sdk in 24..100); require(events.size in 1..25)
    }

    fun toJson(): String = buildString {
        // The "v":1 field comes first in every payload. Session and appVersion are written in
        // quotes, and sdk is written as a bare number.
        append("{\"v\":1,\"session\":\"").append(session).append("\",\"appVersion\":\"").append(appVersion).append("\",\"sdk\":").append(sdk).append(",\"events\":[")
        events.forEachIndexed { i, e ->
            if (i > 0) append(',')
            append("{\"name\":\"").append(e.name.wireName).append("\",\"seq\":").append(e.seq)
            // A null field is left out, not written as null. For example, an event with seq 7 and
            // only code 3 becomes {"name":"…","seq":7,"code":3}.
            e.code?.let { append(",\"code\":").append(it) }
            e.count?.let { append(",\"count\":").append(it) }
            e.elapsedMs?.let { append(",\"elapsedMs\":").append(it) }
            e.percent?.let { append(",\"percent\":").append(it) }
            e.stage?.let { append(",\"stage\":").append(it) }
            e.cause?.let { append(",\"cause\":").append(it) }
            e.codecRole?.let { append(",\"codecRole\":").append(it) }
            e.codecVendor?.let { append(",\"codecVendor\":").append(it) }
            e.codecMime?.let { append(",\"codecMime\":").append(it) }
            e.nativeCode?.let { append(",\"nativeCode\":").append(it) }
            e.transient?.let { append(",\"transient\":").append(it) }
            e.cacheHit?.let { append(",\"cacheHit\":").append(it) }
            e.audioMiB?.let { append(",\"audioMiB\":").append(it) }
            e.videoLayers?.let { append(",\"videoLayers\":").append(it) }
            e.videoClips?.let { append(",\"videoClips\":").append(it) }
            e.activeVideos?.let { append(",\"activeVideos\":").append(it) }
            e.outputWidth?.let { append(",\"outputWidth\":").append(it) }
            e.outputHeight?.let { append(",\"outputHeight\":").append(it) }
            e.outputFps?.let { append(",\"outputFps\":").append(it) }
            e.outputKbps?.let { append(",\"outputKbps\":").append(it) }
            e.availMemMiB?.let { append(",\"availMemMiB\":").append(it) }
            e.avcInputs?.let { append(",\"avcInputs\":").append(it) }
            e.hevcInputs?.let { append(",\"hevcInputs\":").append(it) }
            e.maxInputWidth?.let { append(",\"maxInputWidth\":").append(it) }
            e.maxInputHeight?.let { append(",\"maxInputHeight\":").append(it) }
            e.sourceProbeFailures?.let { append(",\"sourceProbeFailures\":").append(it) }
            append('}')
        }
        append("]}")
    }
}
