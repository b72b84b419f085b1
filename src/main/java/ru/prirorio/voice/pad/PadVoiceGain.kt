/*
 * Computes one voice's gain at a sample frame by summing the envelopes of the clip regions merged
 * into it. Regions become frame-based Spans sorted by note start. init builds a segment tree of
 * latest span ends once, and sum walks it so that only spans whose [start, end) holds the frame
 * are added. From the voice end onward, only spans ending exactly there are summed, and the result
 * is clamped to 0..1.
 */
package ru.prirorio.voice.pad

import ru.prirorio.voice.effects.ClipEnvelope
import ru.prirorio.voice.project.FadeCurve

/** Interval-tree evaluator for all clip envelopes overlapping the same exported note. */
internal class PadVoiceGain(
    regions: List<PadVoiceGainRegion>,
    endMillis: Long,
    rate: Int,
) {
    /**
     * Integer division truncates, so 1500 ms at 48000 Hz gives 72000 frames.
     */
    private val endFrame = endMillis * rate / 1_000
    private val spans = regions
        .sortedBy { it.noteStartMillis }
        .map { Span(it, rate) }
        .toTypedArray()
    /**
     * Only these spans are evaluated once a frame reaches endFrame.
     */
    private val releaseSpans = spans.filter { it.end == endFrame }.toTypedArray()
    /**
     * Node 1 is the root and node n has children 2n and 2n+1, so four slots per span suffice. The
     * minimum of one slot covers the empty case.
     */
    private val stops = LongArray(maxOf(1, spans.size * 4))

    init {
        if (spans.isNotEmpty()) index(1, 0, spans.size)
    }

    fun gainAt(frame: Long): Float {
        val raw = if (frame >= endFrame) {
            var sum = 0f
            for (span in releaseSpans) sum += span.gainAt(frame)
            sum
        } else if (spans.isEmpty()) 0f else sum(1, 0, spans.size, frame)
        return raw.coerceIn(0f, 1f)
    }

    private fun index(node: Int, first: Int, limit: Int): Long {
        val stop = if (limit - first == 1) spans[first].end
        else {
            val middle = (first + limit) ushr 1
            maxOf(index(node * 2, first, middle), index(node * 2 + 1, middle, limit))
        }
        stops[node] = stop
        return stop
    }

    private fun sum(node: Int, first: Int, limit: Int, frame: Long): Float {
        // Cuts a subtree when all its spans have ended, or when its earliest start is still ahead,
        // which works because spans are sorted by start. For spans [0,100) and [50,200) at frame
        // 150, the first leaf's stop of 100 cuts it, so only the second span adds gain.
        if (stops[node] <= frame || spans[first].start > frame) return 0f
        if (limit - first == 1) return spans[first].gainAt(frame)
        val middle = (first + limit) ushr 1
        return sum(node * 2, first, middle, frame) +
            sum(node * 2 + 1, middle, limit, frame)
    }

    private data class Crossfade(
        val start: Long,
        val end: Long,
        val fadeIn: Boolean,
        val curve: FadeCurve,
    )

    private class Span(
        source: PadVoiceGainRegion,
        private val rate: Int,
    ) {
        val start = frames(source.noteStartMillis)
        val end = frames(source.noteEndMillis)
        private val clipStart = frames(source.region.startMillis)
        private val clipEnd = frames(source.region.endMillis)
        private val durationMillis = (clipEnd - clipStart) * 1_000 / rate
        private val fadeInMillis = source.region.fadeInMillis
        private val fadeOutMillis = source.region.fadeOutMillis
        private val fadeInCurve = source.region.fadeInCurve
        private val fadeOutCurve = source.region.fadeOutCurve
        private val crossfades =
            source.region.crossfades.map { Crossfade(frames(it.startMillis), frames(it.endMillis), it.fadeIn, it.curve) }.toTypedArray()

        fun gainAt(frame: Long): Float {
            // Outside the clip, the envelope holds its edge value, as it does for release frames
            // past the end.
            val clampedFrame = frame.coerceIn(clipStart, clipEnd)
            var gain = ClipEnvelope.gainAt(
                (clampedFrame - clipStart) * 1_000 / rate,
                durationMillis,
                fadeInMillis,
                fadeOutMillis,
                fadeInCurve,
                fadeOutCurve,
            )
            for (crossfade in crossfades) {
                if (clampedFrame < crossfade.start) continue
                // A crossfade ending exactly at the clip end still applies on that last frame,
                // with position 1.
                if (clampedFrame >= crossfade.end && !(clampedFrame == clipEnd && clampedFrame == crossfade.end)) continue
                val position = (clampedFrame - crossfade.start).toFloat() /
                    (crossfade.end - crossfade.start).coerceAtLeast(1L)
                gain *= if (crossfade.fadeIn) {
                    ClipEnvelope.crossfadeIn(crossfade.curve, position)
                } else {
                    ClipEnvelope.crossfadeOut(crossfade.curve, position)
                }
            }
            return gain
        }

        private fun frames(millis: Long): Long {
            // This bound keeps millis * rate within Long.
            require(millis in 0..(Long.MAX_VALUE / rate)) { "Pad envelope time is too large" }
            return millis * rate / 1_000
        }
    }
}
