package ru.prirorio.voice.capture

/** An empty project always records from zero; otherwise the requested position is clamped to be non-negative. */
object RecordingStartPolicy {
    /**
     * A negative request is clamped, so recording cannot start before the timeline origin.
     */
    fun startMillis(requestedMillis: Long, projectHasClips: Boolean): Long {
        return if (projectHasClips) requestedMillis.coerceAtLeast(0L) else 0L
    }
}
