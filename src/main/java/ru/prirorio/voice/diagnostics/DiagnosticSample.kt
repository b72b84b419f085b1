/*
 * Builds a diagnostic record from an event name and a sequence number, plus optional integer
 * measurements. Its constructor rejects any sample whose non-null fields fall outside fixed
 * ranges, so every instance holds only bounded values.
 */
package ru.prirorio.voice.diagnostics

/**
 * Every field after seq defaults to null, so a caller passes only the measurements that matter for
 * that event; copy goes through the constructor, so copied samples are checked again.
 */
internal data class DiagnosticSample(
    val name: DiagnosticEvent,
    val seq: Long,
    val code: Int? = null,
    val count: Int? = null,
    val elapsedMs: Long? = null,
    val percent: Int? = null,
    val stage: Int? = null,
    val cause: Int? = null,
    val codecRole: Int? = null,
    val codecVendor: Int? = null,
    val codecMime: Int? = null,
    val nativeCode: Int? = null,
    val transient: Int? = null,
    val cacheHit: Int? = null,
    val audioMiB: Int? = null,
    val videoLayers: Int? = null,
    val videoClips: Int? = null,
    val activeVideos: Int? = null,
    val outputWidth: Int? = null,
    val outputHeight: Int? = null,
    val outputFps: Int? = null,
    val outputKbps: Int? = null,
    val availMemMiB: Int? = null,
    val avcInputs: Int? = null,
    val hevcInputs: Int? = null,
    val maxInputWidth: Int? = null,
    val maxInputHeight: Int? = null,
    val sourceProbeFailures: Int? = null,
) {
    /**
     * Each require throws IllegalArgumentException at the first failed check, so an out-of-range
     * value stops construction instead of being clamped; null always passes.
     */
    init {
        // seq must be non-negative and at most one trillion.
        require(seq in 0L..1_000_000_000_000L)
        require(code == null || code in -999_999..999_999)
        require(count == null || count in 0..1000)
        // The upper bound of 86,400,000 ms is 24 hours.
        require(elapsedMs == null || elapsedMs in 0L..86_400_000L)
        require(percent == null || percent in 0..100)
        require(stage == null || stage in 0..99)
        require(cause == null || cause in 0..99)
        // codecRole allows five values, 0 through 4, while codecVendor and codecMime allow sixteen
        // each.
        require(codecRole == null || codecRole in 0..4)
        require(codecVendor == null || codecVendor in 0..15)
        require(codecMime == null || codecMime in 0..15)
        require(nativeCode == null || nativeCode in -999_999..999_999)
        // transient and cacheHit accept only 0 or 1.
        require(transient == null || transient in 0..1)
        require(cacheHit == null || cacheHit in 0..1)
        require(audioMiB == null || audioMiB in 0..4096)
        require(videoLayers == null || videoLayers in 0..100)
        require(videoClips == null || videoClips in 0..1000)
        require(activeVideos == null || activeVideos in 0..100)
        require(outputWidth == null || outputWidth in 0..8192)
        require(outputHeight == null || outputHeight in 0..8192)
        require(outputFps == null || outputFps in 0..240)
        require(outputKbps == null || outputKbps in 0..200_000)
        // 262,144 MiB equals 256 GiB.
        require(availMemMiB == null || availMemMiB in 0..262_144)
        require(avcInputs == null || avcInputs in 0..100)
        require(hevcInputs == null || hevcInputs in 0..100)
        require(maxInputWidth == null || maxInputWidth in 0..8192)
        require(maxInputHeight == null || maxInputHeight in 0..8192)
        require(sourceProbeFailures == null || sourceProbeFailures in 0..100)
    }
}
