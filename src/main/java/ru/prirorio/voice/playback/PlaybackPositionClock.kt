/*
 * Estimates playback position between player updates: start, pause and seek each store a position
 * with the current monotonic time, and position adds the elapsed time only while running.
 */
package ru.prirorio.voice.playback

/** Оценивает позицию воспроизведения по монотонным часам от последней опорной точки. */
class PlaybackPositionClock(private val monotonicMillis: () -> Long) {
    private var running = false
    private var anchorPositionMillis = 0L
    private var anchorRealtimeMillis = monotonicMillis()

    fun start(positionMillis: Long) {
        anchorPositionMillis = positionMillis.coerceAtLeast(0L)
        anchorRealtimeMillis = monotonicMillis()
        running = true
    }

    fun pause(positionMillis: Long) {
        anchorPositionMillis = positionMillis.coerceAtLeast(0L)
        anchorRealtimeMillis = monotonicMillis()
        running = false
    }

    fun seek(positionMillis: Long) {
        anchorPositionMillis = positionMillis.coerceAtLeast(0L)
        anchorRealtimeMillis = monotonicMillis()
    }

    /**
     * For example, starting at 5,000 ms and reading 250 ms later gives 5,250; a paused clock
     * returns its anchor.
     */
    fun position(): Long = if (running) {
        (anchorPositionMillis + monotonicMillis() - anchorRealtimeMillis).coerceAtLeast(0L)
    } else {
        anchorPositionMillis
    }
}
