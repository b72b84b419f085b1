/*
 * Snaps timeline times to nearby events or a tempo beat grid; clip snaps both clip edges and keeps
 * whichever edge lands closer.
 */
package ru.prirorio.voice.ui

import ru.prirorio.voice.pad.ProjectTempo
import kotlin.math.abs
import kotlin.math.roundToLong

object TimelineSnap {

    fun point(
        rawMillis: Long,
        enabled: Boolean,
        toleranceMillis: Long,
        tempo: ProjectTempo?,
        events: List<Long>,
    ): SnapResult {
        val raw = rawMillis.coerceAtLeast(0L)
        // A negative tolerance turns snapping off, though the time is still clamped to zero.
        if (!enabled || toleranceMillis < 0) return SnapResult(raw)

        // Events take precedence over the grid; the nearest in-range event wins, the first listed
        // on a tie.
        val event = events.asSequence()
            .filter { it >= 0L && abs(it - raw) <= toleranceMillis }
            .minByOrNull { abs(it - raw) }
        if (event != null) return SnapResult(event, event, SnapKind.EVENT)

        if (tempo == null) return SnapResult(raw)
        // At 120 bpm with denominator 4, one beat is 240000 / 480 = 500 ms.
        val beatMillis = 240_000.0 / (tempo.bpm * tempo.denominator)
        // The beat index is clamped at zero, so a grid point never lies before the origin.
        val grid = ((raw - tempo.beatOriginMillis) / beatMillis)
            .roundToLong().coerceAtLeast(0L)
            .let { tempo.beatOriginMillis + it * beatMillis }.roundToLong()
        return if (abs(grid - raw) <= toleranceMillis)
            SnapResult(grid, grid, SnapKind.GRID)
        else SnapResult(raw)
    }

    fun clip(
        rawStartMillis: Long,
        durationMillis: Long,
        enabled: Boolean,
        toleranceMillis: Long,
        tempo: ProjectTempo?,
        events: List<Long>,
    ): SnapResult {
        require(durationMillis >= 0L)
        val start = point(rawStartMillis, enabled, toleranceMillis, tempo, events)
        val end = point(rawStartMillis + durationMillis, enabled, toleranceMillis, tempo, events)
        val startDistance = start.targetMillis?.let { abs(start.timeMillis - rawStartMillis) } ?: Long.MAX_VALUE
        // The end snap counts only if the shifted start stays at zero or later; on equal distances
        // the start snap wins.
        val endDistance = if (end.targetMillis != null && end.timeMillis >= durationMillis)
            abs(end.timeMillis - rawStartMillis - durationMillis) else Long.MAX_VALUE
        return if (endDistance < startDistance)
            SnapResult(end.timeMillis - durationMillis, end.targetMillis, end.kind)
        else start
    }
}
