/*
 * Validates timeline edits to a StudioTake and returns an edited copy each time; a broken bound
 * throws IllegalArgumentException through require. Trim, move and gain each set only their own
 * fields. Split turns one take into two adjacent clips, and both must meet the minimum clip
 * length.
 */
package ru.prirorio.voice.project

object TimelineEditor {
    private const val MIN_CLIP_MILLIS = 250L

    fun trim(
        take: StudioTake,
        startMillis: Long,
        endMillis: Long
    ): StudioTake {
        require(startMillis >= 0) { "Trim start must not be negative" }
        require(endMillis <= take.durationMillis) { "Trim end exceeds take duration" }
        require(endMillis - startMillis >= MIN_CLIP_MILLIS) {
            "Clip must be at least $MIN_CLIP_MILLIS ms long"
        }
        return take.copy(trimStartMillis = startMillis, trimEndMillis = endMillis)
    }

    fun move(take: StudioTake, offsetMillis: Long): StudioTake {
        require(offsetMillis >= 0) { "Take offset must not be negative" }
        return take.copy(offsetMillis = offsetMillis)
    }

    fun setGain(take: StudioTake, gain: Float): StudioTake {
        require(gain in 0f..2f) { "Take gain must be between zero and two" }
        return take.copy(gain = gain)
    }

    fun split(
        take: StudioTake,
        splitSourceMillis: Long,
        leftId: String,
        rightId: String
    ): Pair<StudioTake, StudioTake> {
        require(leftId.isNotBlank() && rightId.isNotBlank() && leftId != rightId) {
            "Split clip ids must be unique"
        }
        // Together with the next check, this keeps the split point at least MIN_CLIP_MILLIS inside
        // both trim bounds.
        require(splitSourceMillis - take.trimStartMillis >= MIN_CLIP_MILLIS) {
            "Left clip must be at least $MIN_CLIP_MILLIS ms long"
        }
        require(take.trimEndMillis - splitSourceMillis >= MIN_CLIP_MILLIS) {
            "Right clip must be at least $MIN_CLIP_MILLIS ms long"
        }
        // The right clip starts on the timeline where the split point plays: source millis past
        // the trim start, divided by speed and rounded with rint. For example, offset 1000, trim
        // start 500, split 2500 and speed 2 give 1000 + 1000 = 2000.
        val splitTimelineOffset = take.offsetMillis +
            Math.rint(
                (splitSourceMillis - take.trimStartMillis).toDouble() /
                    take.speed.toDouble()
            ).toLong()
        return take.copy(id = leftId, trimEndMillis = splitSourceMillis) to
            take.copy(
                id = rightId,
                trimStartMillis = splitSourceMillis,
                offsetMillis = splitTimelineOffset
            )
    }
}
