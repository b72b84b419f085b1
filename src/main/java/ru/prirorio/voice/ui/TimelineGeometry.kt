/*
 * Converts between screen pixels and timeline milliseconds for an editor's touch gestures:
 * playhead drags, pinch zoom, panning, moving clips between lanes and trimming clip edges. Each
 * function is a pure calculation: it takes the current scale and scroll offset as arguments and
 * returns the new value, so callers keep that state and pass it back on the next event. lanes
 * builds the ordered lane list that the drag, compatibility and overlap helpers then work on by
 * index and kind. Scale arrives as dp per second, pixels per second or pixels per millisecond
 * depending on the function, so callers must convert consistently.
 */
package ru.prirorio.voice.ui

import kotlin.math.roundToInt
import kotlin.math.roundToLong

object TimelineGeometry {
    /**
     * Zoom bounds in dp per second; zoomAroundCentroid may go below the lower bound for long
     * projects.
     */
    const val MIN_DP_PER_SECOND = 6f
    const val MAX_DP_PER_SECOND = 320f

    /**
     * Works from the gesture's total delta rather than per-event deltas, so rounding does not
     * accumulate; e.g. start 1000 ms, 50 px at 0.1 px/ms gives 1500 ms, clamped to the project,
     * with a negative duration treated as 0.
     */
    fun playheadAfterDrag(
        gestureStartMillis: Long,
        totalDeltaPixels: Float,
        pixelsPerMillisecond: Float,
        projectDurationMillis: Long,
    ): Long {
        require(pixelsPerMillisecond > 0f)
        return (gestureStartMillis + totalDeltaPixels / pixelsPerMillisecond)
            .roundToLong()
            .coerceIn(0L, projectDurationMillis.coerceAtLeast(0L))
    }

    /**
     * E.g. 100 dp/s pinched by 4 gives 400, clamped to 320.
     */
    fun scaleAfterPinch(currentDpPerSecond: Float, zoomFactor: Float): Float {
        require(currentDpPerSecond > 0f && zoomFactor > 0f)
        return (currentDpPerSecond * zoomFactor).coerceIn(MIN_DP_PER_SECOND, MAX_DP_PER_SECOND)
    }

    /**
     * Zooms so the time under the pinch centroid stays under the same pixel, then clamps scroll so
     * the viewport stays inside the project.
     */
    fun zoomAroundCentroid(
        currentDpPerSecond: Float,
        zoomFactor: Float,
        centroidPixel: Float,
        scrollOffsetMillis: Long,
        pixelsPerDp: Float,
        viewportWidthPixels: Float,
        projectDurationMillis: Long,
    ): TimelineViewportTransform {
        require(currentDpPerSecond > 0f && pixelsPerDp > 0f && viewportWidthPixels > 0f)
        val currentPixelsPerMillisecond = currentDpPerSecond * pixelsPerDp / 1_000f
        // Scale at which the whole project fills half of the viewport.
        val minimumFit = if (projectDurationMillis > 0L) {
            // Width in dp, halved and divided by duration in seconds, yields dp per second; e.g.
            // 392 dp over a 600 s project gives about 0.33.
            val viewportMillis = viewportWidthPixels / pixelsPerDp
            (viewportMillis * 0.5f) / (projectDurationMillis / 1_000f)
        } else {
            MIN_DP_PER_SECOND
        }
        // Long projects may zoom out past MIN_DP_PER_SECOND, down to a floor of 0.1, while short
        // ones still stop at MIN_DP_PER_SECOND.
        val minimum = minOf(MIN_DP_PER_SECOND, minimumFit.coerceAtLeast(0.1f))
        val scale = (currentDpPerSecond * zoomFactor).coerceIn(minimum, MAX_DP_PER_SECOND)
        val newPixelsPerMillisecond = scale * pixelsPerDp / 1_000f
        // Time currently under the centroid; the next step solves for the offset that keeps it
        // there: scroll 10000, centroid 300 px, 0.3 px/ms gives 11000; at 0.6 px/ms the new offset
        // is 11000 - 500 = 10500.
        val anchorTimeMillis =
            scrollOffsetMillis + centroidPixel / currentPixelsPerMillisecond
        val nextScrollOffset =
            (anchorTimeMillis - centroidPixel / newPixelsPerMillisecond).roundToLong()
        // Duration minus the span visible at the new scale, never negative, so a project shorter
        // than the viewport pins scroll at 0.
        val maximumScrollOffset =
            (projectDurationMillis - (viewportWidthPixels / newPixelsPerMillisecond).roundToLong())
                .coerceAtLeast(0L)
        return TimelineViewportTransform(scale, nextScrollOffset.coerceIn(0L, maximumScrollOffset))
    }

    fun scrollAfterPan(
        currentScrollOffsetMillis: Long,
        panPixels: Float,
        pixelsPerMillisecond: Float,
        viewportWidthPixels: Float,
        projectDurationMillis: Long,
    ): Long {
        require(pixelsPerMillisecond > 0f && viewportWidthPixels > 0f)
        val maximumScrollOffset =
            (projectDurationMillis - (viewportWidthPixels / pixelsPerMillisecond).roundToLong())
                .coerceAtLeast(0L)
        // Subtracted because dragging content rightward brings earlier times into view.
        return (currentScrollOffsetMillis - panPixels / pixelsPerMillisecond)
            .roundToLong()
            .coerceIn(0L, maximumScrollOffset)
    }

    /**
     * Maps a viewport x to project time, clamped to the project.
     */
    fun timeAtViewportPixel(
        viewportPixel: Float,
        scrollOffsetMillis: Long,
        pixelsPerMillisecond: Float,
        projectDurationMillis: Long,
    ): Long {
        require(pixelsPerMillisecond > 0f)
        return (scrollOffsetMillis + viewportPixel / pixelsPerMillisecond)
            .roundToLong()
            .coerceIn(0L, projectDurationMillis.coerceAtLeast(0L))
    }

    /**
     * Left edge may be negative or past the viewport for clips scrolled out of view; lanes stack
     * below the ruler at fixed height.
     */
    fun clipViewportRect(
        take: TakeUi,
        laneIndex: Int,
        scrollOffsetMillis: Long,
        pixelsPerMillisecond: Float,
        rulerHeightPixels: Float,
        laneHeightPixels: Float,
    ): TimelineViewportRect =
        TimelineViewportRect(
            leftPx = (take.offsetMillis - scrollOffsetMillis) * pixelsPerMillisecond,
            topPx = rulerHeightPixels + laneIndex * laneHeightPixels,
            widthPx = take.playbackDurationMillis * pixelsPerMillisecond,
            heightPx = laneHeightPixels,
        )

    /**
     * Shortest clip a trim may leave, in timeline ms; trims scale it by speed into source ms.
     */
    private const val MIN_CLIP_MILLIS = 250L

    /**
     * With tracks, there is one lane per track in track order, empty tracks included, and takes
     * whose trackId matches no track are dropped. Without tracks, lanes come from the takes alone,
     * ordered by each group's smallest trackOrder, with name, kind and pad status from the group's
     * first take and the other lane settings left at their defaults.
     */
    fun lanes(takes: List<TakeUi>, tracks: List<TrackUi> = emptyList()): List<TimelineLane> {
        val byTrack = takes.groupBy { it.trackId }
        if (tracks.isNotEmpty()) {
            return tracks.sortedBy { it.order }.map { track ->
                TimelineLane(
                    trackId = track.id,
                    name = track.name,
                    kind = TimelineLaneKind.valueOf(track.kind.name),
                    trackOrder = track.order,
                    clips = byTrack[track.id].orEmpty().sortedBy { it.offsetMillis },
                    muted = track.muted,
                    solo = track.solo,
                    effectsEnabled = track.effectsEnabled,
                    colorArgb = track.colorArgb,
                    isPad = track.padSettings != null,
                    gain = track.gain,
                    pan = track.pan,
                )
            }
        }
        return byTrack.values.sortedBy { clips -> clips.minOf { it.trackOrder } }.map { clips ->
            val first = clips.first()
            TimelineLane(
                trackId = first.trackId,
                name = first.trackName,
                kind = TimelineLaneKind.valueOf(first.mediaKind.name),
                trackOrder = first.trackOrder,
                clips = clips.sortedBy { it.offsetMillis },
                isPad = first.padChord != null,
            )
        }
    }

    /**
     * End of the latest-ending clip; 0 when there are no takes.
     */
    fun projectDurationMillis(takes: List<TakeUi>): Long =
        takes.maxOfOrNull { it.offsetMillis + it.playbackDurationMillis } ?: 0L

    /**
     * Offset never goes below 0.
     */
    fun offsetAfterDrag(currentOffsetMillis: Long, deltaPixels: Float, pixelsPerSecond: Float): Long {
        require(pixelsPerSecond > 0f)
        return (currentOffsetMillis + pixelsToMillis(deltaPixels, pixelsPerSecond)).coerceAtLeast(0L)
    }

    /**
     * Rounds vertical movement to whole lanes, e.g. 130 px with 100 px lanes moves one lane,
     * clamped to existing lanes.
     */
    fun targetLaneIndex(
        startLaneIndex: Int,
        deltaPixelsY: Float,
        laneHeightPixels: Float,
        laneCount: Int,
    ): Int {
        require(laneHeightPixels > 0f && laneCount > 0)
        return (startLaneIndex + (deltaPixelsY / laneHeightPixels).roundToInt())
            .coerceIn(0, laneCount - 1)
    }

    /**
     * A source with video may go only to video lanes, any other source only to audio lanes.
     */
    fun compatible(sourceHasVideo: Boolean, targetKind: TimelineLaneKind): Boolean =
        if (sourceHasVideo) targetKind == TimelineLaneKind.VIDEO else targetKind == TimelineLaneKind.AUDIO

    fun compatible(take: TakeUi, targetKind: TimelineLaneKind): Boolean =
        take.mediaKind.name == targetKind.name

    /**
     * Pad takes may go only to pad lanes, other takes only to non-pad lanes.
     */
    fun compatible(take: TakeUi, target: TimelineLane): Boolean =
        compatible(take, target.kind) && (take.padChord != null) == target.isPad

    /**
     * Intervals are half-open, so a clip ending exactly where another starts does not overlap; the
     * candidate's own id is skipped so it never collides with itself.
     */
    fun overlaps(candidate: TakeUi, trackClips: List<TakeUi>): Boolean {
        val candidateEnd = candidate.offsetMillis + candidate.playbackDurationMillis
        return trackClips.any { existing ->
            if (existing.id == candidate.id) return@any false
            val existingEnd = existing.offsetMillis + existing.playbackDurationMillis
            candidate.offsetMillis < existingEnd && existing.offsetMillis < candidateEnd
        }
    }

    /**
     * Elapsed timeline time times speed, plus trim start: trim 2000, offset 5000, playhead 6000,
     * speed 2 gives 4000; not clamped when the playhead lies outside the clip.
     */
    fun sourcePositionAtPlayhead(take: TakeUi, playheadMillis: Long): Long =
        take.trimStartMillis +
            ((playheadMillis - take.offsetMillis).toDouble() * take.speed).roundToLong()

    /**
     * Trim start moves in source time and the offset moves by the same amount in timeline time, so
     * the clip's right edge stays in place.
     */
    fun trimStartAfterDrag(take: TakeUi, deltaPixels: Float, pixelsPerSecond: Float): TrimStartResult {
        require(pixelsPerSecond > 0f)
        val minimumDuration = (MIN_CLIP_MILLIS * take.speed).roundToLong()
            .coerceAtMost(take.trimEndMillis)
        // Lowest trim that keeps the offset at or above 0: trim 3000, offset 1000, speed 1 gives
        // 2000.
        val minimumTrim = (take.trimStartMillis - (take.offsetMillis.toDouble() * take.speed).roundToLong())
            .coerceAtLeast(0L)
            .coerceAtMost(take.trimEndMillis - minimumDuration)
        val nextTrim = (
            take.trimStartMillis + pixelsToMillis(deltaPixels * take.speed, pixelsPerSecond)
        ).coerceIn(minimumTrim, take.trimEndMillis - minimumDuration)
        // Converts the trim change back to timeline time by dividing by speed.
        val nextOffset = (
            take.offsetMillis + ((nextTrim - take.trimStartMillis).toDouble() / take.speed)
                .roundToLong()
        ).coerceAtLeast(0L)
        return TrimStartResult(nextTrim, nextOffset)
    }

    fun trimEndAfterDrag(take: TakeUi, deltaPixels: Float, pixelsPerSecond: Float): Long {
        require(pixelsPerSecond > 0f)
        // Capped by the source length left after trim start.
        val minimumDuration = (MIN_CLIP_MILLIS * take.speed).roundToLong()
            .coerceAtMost(take.durationMillis - take.trimStartMillis)
        // Image and pad clips have no source length, so their end is practically unbounded.
        val maximumTrim =
            if (take.imagePath != null || take.padChord != null) 192_153_584_101_141L else take.durationMillis
        // The floor keeps at least the minimum clip after trim start.
        return (
            take.trimEndMillis + pixelsToMillis(deltaPixels * take.speed, pixelsPerSecond)
        ).coerceIn(take.trimStartMillis + minimumDuration, maximumTrim)
    }

    /**
     * E.g. 50 px at 100 px/s gives 500 ms.
     */
    private fun pixelsToMillis(pixels: Float, pixelsPerSecond: Float): Long =
        (pixels / pixelsPerSecond * 1_000f).roundToLong()

    /**
     * Horizontal movement applies only while the clip stays in its lane; a lane change keeps the
     * original offset, and the raw vertical delta is passed through.
     */
    fun dragPreview(
        take: TakeUi,
        sourceLaneIndex: Int,
        totalDeltaXPixels: Float,
        totalDeltaYPixels: Float,
        pixelsPerSecond: Float,
        laneHeightPixels: Float,
        laneCount: Int,
    ): TimelineClipDragPreview {
        val targetLaneIndex = targetLaneIndex(sourceLaneIndex, totalDeltaYPixels, laneHeightPixels, laneCount)
        val offsetMillis = if (targetLaneIndex == sourceLaneIndex) {
            offsetAfterDrag(take.offsetMillis, totalDeltaXPixels, pixelsPerSecond)
        } else {
            take.offsetMillis
        }
        return TimelineClipDragPreview(offsetMillis, targetLaneIndex, totalDeltaYPixels)
    }

    /**
     * Same rule as dragPreview, applied on drop.
     */
    fun offsetForDrop(
        originalOffsetMillis: Long,
        previewOffsetMillis: Long,
        sourceLane: Int,
        targetLane: Int,
    ): Long = if (sourceLane == targetLane) previewOffsetMillis else originalOffsetMillis

    /**
     * Inverse of the time lookup; can be negative or beyond the viewport width.
     */
    fun playheadViewportX(
        playheadMillis: Long,
        scrollOffsetMillis: Long,
        pixelsPerMillisecond: Float,
    ): Float = (playheadMillis - scrollOffsetMillis) * pixelsPerMillisecond

    /**
     * Works from scroll in pixels and scale in dp per second, clamped only at 0, not at the
     * project end.
     */
    fun timeAtViewportPixel(
        viewportPixel: Float,
        scrollPixels: Float,
        pixelsPerDp: Float,
        dpPerSecond: Float,
    ): Long {
        require(pixelsPerDp > 0f && dpPerSecond > 0f)
        val absoluteDp = (viewportPixel + scrollPixels) / pixelsPerDp
        return ((absoluteDp / dpPerSecond) * 1_000f).roundToLong().coerceAtLeast(0L)
    }
}
