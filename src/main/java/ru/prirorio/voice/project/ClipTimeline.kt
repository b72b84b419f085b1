/*
 * Gives the point where a clip ends on the timeline, and a crossfade key that ignores argument
 * order, so ("b","a") and ("a","b") both give "a|b".
 */
package ru.prirorio.voice.project

internal val StudioClip.endOnTimeline: Long
    get() {
        return offsetMillis + playbackDurationMillis
    }

internal fun crossfadeId(firstClipId: String, secondClipId: String): String {
    return listOf(firstClipId, secondClipId).sorted().joinToString("|")
}
