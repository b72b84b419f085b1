/*
 * Produces (start, duration, chord) segments sorted by start: anchored clips keep their full
 * spans, and recognized chords fill only the time the anchors leave free. Anchors are sorted and
 * checked first, then each recognized chord is swept left to right across them with a cursor.
 */
package ru.prirorio.voice.pad

import ru.prirorio.voice.project.StudioClip

/**
 * Merges automatically recognized chords with anchored PAD clips. Recognized
 * chords are cut around the anchored clips, which keep their own places.
 */
object PadAnalysisPlacement {
    fun combine(
        recognized: List<RecognizedChord>,
        anchors: List<StudioClip>
    ): List<Triple<Long, Long, PadChord>> {
        val sortedAnchors = anchors.sortedBy { it.offsetMillis }
        // Every anchor must carry a pad flagged anchored, so the requireNotNull below cannot fail.
        require(sortedAnchors.all { it.pad?.anchored == true })
        // Anchors may touch, with one ending exactly where the next starts, but any overlap
        // throws.
        require(sortedAnchors.zipWithNext().all { (left, right) ->
            left.offsetMillis + left.playbackDurationMillis <= right.offsetMillis
        }) { "\u0417\u0430\u043a\u0440\u0435\u043f\u043b\u0451\u043d\u043d\u044b\u0435 \u0430\u043a\u043a\u043e\u0440\u0434\u044b \u043d\u0435 \u0434\u043e\u043b\u0436\u043d\u044b \u043f\u0435\u0440\u0435\u043a\u0440\u044b\u0432\u0430\u0442\u044c\u0441\u044f" }

        val result = mutableListOf<Triple<Long, Long, PadChord>>()
        result += sortedAnchors.map {
            Triple(it.offsetMillis, it.playbackDurationMillis, requireNotNull(it.pad))
        }
        recognized.forEach { chord ->
            var cursor = chord.startMillis
            sortedAnchors.forEach { anchor ->
                val anchorEnd = anchor.offsetMillis + anchor.playbackDurationMillis
                // Skips anchors that end at or before the cursor or start at or after the chord
                // ends.
                if (anchorEnd <= cursor || anchor.offsetMillis >= chord.endMillis) return@forEach
                val leftEnd = minOf(anchor.offsetMillis, chord.endMillis)
                if (leftEnd > cursor) {
                    // For example, with a chord at 0–1000 and an anchor at 400–600, this emits
                    // 0–400, the cursor moves to 600, and the tail step adds 600–1000.
                    result += Triple(cursor, leftEnd - cursor, toPadChord(chord))
                }
                cursor = maxOf(cursor, anchorEnd)
            }
            if (cursor < chord.endMillis) {
                result += Triple(cursor, chord.endMillis - cursor, toPadChord(chord))
            }
        }
        // sortedBy is stable, so on equal starts anchors stay ahead of recognized pieces.
        return result.sortedBy { it.first }
    }

    private fun toPadChord(chord: RecognizedChord) = PadChord(
        root = chord.root,
        quality = if (chord.minor) ChordQuality.MINOR else ChordQuality.MAJOR,
        uncertain = chord.uncertain
    )
}
