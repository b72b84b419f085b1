/*
 * Holds one queued event and renders it as a JSON object by hand. Optional fields are written only
 * when non-null. A snapshot adds per-kind track and clip counts, an effects mask and a mosaic
 * flag, each clamped to a fixed range first.
 */
package ru.prirorio.voice.analytics

internal data class UsageEvent(

    val name: UsageName,

    val seq: Long,

    val project: String? = null,

    val code: Int? = null,

    val count: Int? = null,

    val elapsedMs: Long? = null,

    val snapshot: UsageSnapshot? = null,

) {

    fun toJson(): String = buildString {
        // The name is written as its wire string, not the enum constant name.
        append("{\"name\":\"").append(name.wire).append("\",\"seq\":").append(seq)
        project?.let { append(",\"project\":\"").append(it).append('"') }
        code?.let { append(",\"code\":").append(it) }
        count?.let { append(",\"count\":").append(it) }
        elapsedMs?.let { append(",\"elapsedMs\":").append(it) }
        snapshot?.let {
            // Clamping bounds each value, e.g. 1500 audio tracks is sent as 1000 and -3 as 0; clip
            // counts cap at 10000, the mask at 63 and mosaic at 1.
            append(",\"audioTracks\":").append(it.audioTracks.coerceIn(0, 1000))
            append(",\"videoTracks\":").append(it.videoTracks.coerceIn(0, 1000))
            append(",\"imageTracks\":").append(it.imageTracks.coerceIn(0, 1000))
            append(",\"padTracks\":").append(it.padTracks.coerceIn(0, 1000))
            append(",\"audioClips\":").append(it.audioClips.coerceIn(0, 10_000))
            append(",\"videoClips\":").append(it.videoClips.coerceIn(0, 10_000))
            append(",\"imageClips\":").append(it.imageClips.coerceIn(0, 10_000))
            append(",\"padClips\":").append(it.padClips.coerceIn(0, 10_000))
            append(",\"effectsMask\":").append(it.effectsMask.coerceIn(0, 63))
            append(",\"mosaic\":").append(it.mosaic.coerceIn(0, 1))
        }
        append('}')
    }
}
