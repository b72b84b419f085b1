package ru.prirorio.voice.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.prirorio.voice.pad.ProjectTempo
import ru.prirorio.voice.project.StudioTake
import ru.prirorio.voice.project.TimelineEditor
import ru.prirorio.voice.project.TrackKind

/** The rules under the timeline: lanes, time and pixels, snapping, drag and trim limits, speed. */
class TimelineRulesTest {
    /**
     * Every take has a 6 s source and by default plays 0-4 s of it at speed 1, on a track named
     * after it.
     */
    private fun take(id: String, offset: Long, trimStart: Long = 0, trimEnd: Long = 4_000, speed: Float = 1f, track: String = "t-$id", order: Int = 0) =
        TakeUi(id, "$id.wav", 6_000, trimStart, trimEnd, hasVideo = false, speed = speed, offsetMillis = offset, trackId = track, trackOrder = order)

    @Test
    fun lanesFollowTrackOrderAndTimeMapsToPixels() {
        // Every track is a lane, an empty one too, in track order; its clips in time order.
        val tracks = listOf(
            TrackUi("b", "Звук 2", TrackKind.AUDIO, 1, muted = false, solo = false, effectsEnabled = true),
            TrackUi("a", "Звук 1", TrackKind.AUDIO, 0, muted = true, solo = false, effectsEnabled = true),
        )
        // x is given before y although it starts later, and track "b" before "a" although its
        // order is higher.
        val lanes = TimelineGeometry.lanes(listOf(take("x", 2_000, track = "a"), take("y", 0, track = "a")), tracks)
        // "a" (order 0) comes before "b" (order 1) whatever the list order is. Its clips are
        // sorted by offset, so y (0 s) comes before x (2 s).
        assertEquals(listOf("a" to listOf("y", "x"), "b" to emptyList()), lanes.map { lane -> lane.trackId to lane.clips.map { it.id } })
        // A lane carries its track's mute flag.
        assertTrue(lanes[0].muted)
        // With no tracks given, the takes' tracks make the lanes, by their order.
        assertEquals(listOf("t-q", "t-p"), TimelineGeometry.lanes(listOf(take("p", 0, order = 2), take("q", 0, order = 1))).map { it.trackId })

        // 0.1 px per ms, scrolled to 1 s: 250 px is 3.5 s; past the project's end it stops there.
        assertEquals(3_500L, TimelineGeometry.timeAtViewportPixel(250f, 1_000L, 0.1f, 6_000L))
        // 900 px is 9 s past the 1 s scroll, so 10 s, which is cut back to the 6 s end.
        assertEquals(6_000L, TimelineGeometry.timeAtViewportPixel(900f, 1_000L, 0.1f, 6_000L))
        // (1_500 - 1_000) ms × 0.1 px/ms = 50 px from the viewport's left.
        assertEquals(50f, TimelineGeometry.playheadViewportX(1_500L, 1_000L, 0.1f))
        // Left (2_000 - 1_000) × 0.1 = 100, width 2 s of trim × 0.1 = 200, and top 24 + lane 2 ×
        // 50 = 124.
        assertEquals(
            TimelineViewportRect(leftPx = 100f, topPx = 124f, widthPx = 200f, heightPx = 50f),
            TimelineGeometry.clipViewportRect(take("x", 2_000, 1_000, 3_000), 2, 1_000L, 0.1f, 24f, 50f),
        )
        // Zooming twice around 200 px keeps 6 s under it; zoom and scroll stay in their bounds.
        assertEquals(TimelineViewportTransform(80f, 3_500L), TimelineGeometry.zoomAroundCentroid(40f, 2f, 200f, 1_000L, 1f, 300f, 20_000L))
        // A factor of 100 would give 4_000 dp per second; the result is held at MAX_DP_PER_SECOND.
        assertEquals(TimelineGeometry.MAX_DP_PER_SECOND, TimelineGeometry.zoomAroundCentroid(40f, 100f, 0f, 0L, 1f, 300f, 20_000L).dpPerSecond)
        // Panning right by 100 px moves the scroll back 1 s, from 500 to -500 ms, which is held at
        // 0.
        assertEquals(0L, TimelineGeometry.scrollAfterPan(500L, 100f, 0.1f, 300f, 6_000L))
        // Panning left by 500 px would scroll to 7.9 s. It stops at 3 s, where the 300 px (3 s)
        // viewport ends at the 6 s end.
        assertEquals(3_000L, TimelineGeometry.scrollAfterPan(2_900L, -500f, 0.1f, 300f, 6_000L))
    }

    @Test
    fun snapPrefersNearestEventThenBeatWithinTolerance() {
        val tempo = ProjectTempo(120) // A beat every 500 ms.
        // Both events are within 100 ms. 1_000 is 30 ms away and 1_100 is 70, so the nearer one
        // wins.
        assertEquals(SnapResult(1_000, 1_000, SnapKind.EVENT), TimelineSnap.point(1_030, true, 100, tempo, listOf(1_000, 1_100)))
        // An event within reach wins over a nearer beat.
        assertEquals(SnapResult(1_050, 1_050, SnapKind.EVENT), TimelineSnap.point(980, true, 100, tempo, listOf(1_050)))
        // With no events, the beat at 1_500 is 40 ms away, inside the 100 ms tolerance.
        assertEquals(SnapResult(1_500, 1_500, SnapKind.GRID), TimelineSnap.point(1_460, true, 100, tempo, emptyList()))
        // The nearest beats are 180 and 320 ms away, both past the tolerance, so the time is kept
        // and no snap is reported.
        assertEquals(SnapResult(1_180), TimelineSnap.point(1_180, true, 100, tempo, emptyList()))
        // With the magnet off, an event 30 ms away is ignored.
        assertEquals(SnapResult(1_030), TimelineSnap.point(1_030, false, 100, tempo, listOf(1_000)))
        // A negative time is raised to 0, even with no tempo and no events.
        assertEquals(SnapResult(0), TimelineSnap.point(-40, true, 100, null, emptyList()))
        // A clip snaps by whichever edge is nearer; a tie keeps the start.
        assertEquals(SnapResult(980, 2_980, SnapKind.EVENT), TimelineSnap.clip(930, 2_000, true, 100, tempo, listOf(2_980)))
        // The start is 50 ms from the 1 s beat and the end is 50 ms from the event at 3 s, so the
        // start wins.
        assertEquals(SnapResult(1_000, 1_000, SnapKind.GRID), TimelineSnap.clip(950, 2_000, true, 100, tempo, listOf(3_000)))
        // An end snap that would start the clip before zero is ignored.
        assertEquals(SnapResult(40), TimelineSnap.clip(40, 2_000, true, 100, null, listOf(1_950)))
    }

    @Test
    fun dragAndTrimPreviewsStayInTheirLimits() {
        // 100 px per second, lanes 56 px high: a drag moves in time or to another lane, not both.
        val clip = take("x", 1_000)
        // 100 px at 100 px per second moves the clip 1 s. 20 px down is under a 56 px lane, so the
        // lane stays 1.
        assertEquals(TimelineClipDragPreview(2_000, 1, 20f), TimelineGeometry.dragPreview(clip, 1, 100f, 20f, 100f, 56f, 3))
        // 70 px down passes one 56 px lane, so the clip changes lane and keeps its 1 s time,
        // although dx is larger.
        assertEquals(TimelineClipDragPreview(1_000, 2, 70f), TimelineGeometry.dragPreview(clip, 1, 100f, 70f, 100f, 56f, 3))
        // 900 px down would be 16 lanes; the target is held at the last of 3 lanes.
        assertEquals(2, TimelineGeometry.dragPreview(clip, 1, 0f, 900f, 100f, 56f, 3).targetLaneIndex)
        // -10_000 px is 100 s left; the offset is held at 0.
        assertEquals(0L, TimelineGeometry.dragPreview(clip, 1, -10_000f, 0f, 100f, 56f, 3).offsetMillis)
        // With the lane changed from 1 to 2, the drop keeps the clip's 1 s rather than the
        // preview's 2 s.
        assertEquals(1_000L, TimelineGeometry.offsetForDrop(1_000, 2_000, 1, 2))
        // x plays 0-4 s and y starts at 4 s on the same track. Clips that only touch do not
        // overlap.
        assertFalse(TimelineGeometry.overlaps(take("y", 4_000, track = "t-x"), listOf(clip.copy(offsetMillis = 0))))

        // At speed 2 a timeline pixel is two source ms: the start trim stops where the clip would
        // pass zero or get shorter than 250 timeline ms, and the right edge stays put.
        val fast = take("f", 500, 1_000, 5_000, speed = 2f)
        // -1_000 px is -10 s on the timeline and -20 s of source. The trim start stops at 0, which
        // moves the offset back 500 ms, from 500 to 0.
        assertEquals(TrimStartResult(0, 0), TimelineGeometry.trimStartAfterDrag(fast, -1_000f, 100f))
        // The clip lasts 2 s, and 250 timeline ms is 500 source ms. So the start stops at 5_000 -
        // 500 = 4_500, and the offset moves (4_500 - 1_000) / 2 = 1_750, to 2_250, leaving the
        // right edge at 2_500.
        assertEquals(TrimStartResult(4_500, 2_250), TimelineGeometry.trimStartAfterDrag(fast, 1_000f, 100f))
        // (1_500 - 500) × 2 + 1_000 = 3_000 ms of source.
        assertEquals(3_000L, TimelineGeometry.sourcePositionAtPlayhead(fast, 1_500))
        // The end trim stops at the source's end and 250 timeline ms after the start.
        assertEquals(6_000L, TimelineGeometry.trimEndAfterDrag(fast, 1_000f, 100f))
        // The end can't come nearer than 1_000 + 250 × 2 = 1_500 of source.
        assertEquals(1_500L, TimelineGeometry.trimEndAfterDrag(fast, -1_000f, 100f))
    }

    @Test
    fun takeLengthFollowsTrimAndSpeed() {
        // A 6 s source, as in take().
        fun studioTake(trimStart: Long, trimEnd: Long, speed: Float, offset: Long = 0) =
            StudioTake("t", "t.wav", null, 6_000, trimStart, trimEnd, 1L, offsetMillis = offset, speed = speed)
        // 3 s of source at 1.5× lasts 2 s.
        assertEquals(2_000L, studioTake(1_000, 4_000, 1.5f).playbackDurationMillis)
        // Half a millisecond rounds to even (0) and is raised to 1; 2.5 rounds to 2.
        assertEquals(listOf(1L, 2L), listOf(studioTake(0, 1, 2f).playbackDurationMillis, studioTake(0, 5, 2f).playbackDurationMillis))
        // TakeUi rounds the same way: 5 / 2 = 2.5 gives 2.
        assertEquals(2L, take("u", 0, 0, 5, speed = 2f).playbackDurationMillis)
        // A trim end past the 6 s source is rejected.
        assertThrows(IllegalArgumentException::class.java) { studioTake(1_000, 7_000, 1f) }

        // A split at source 3 s of a clip at speed 2 from 1 s, placed at 0.5 s, starts its right
        // part 1 s later on the timeline.
        val (left, right) = TimelineEditor.split(studioTake(1_000, 5_000, 2f, offset = 500), 3_000, "l", "r")
        assertEquals(listOf(1_000L, 3_000L, 500L), listOf(left.trimStartMillis, left.trimEndMillis, left.offsetMillis))
        // The right part starts (3_000 - 1_000) / 2 = 1_000 ms after the left one, at 1_500.
        assertEquals(listOf(3_000L, 5_000L, 1_500L), listOf(right.trimStartMillis, right.trimEndMillis, right.offsetMillis))
        // A split at 1_200 would leave a left part of 200 source ms, which is 100 ms at speed 2;
        // it is rejected.
        assertThrows(IllegalArgumentException::class.java) { TimelineEditor.split(studioTake(1_000, 5_000, 2f), 1_200, "l", "r") }
        // A 200 ms region is rejected.
        assertThrows(IllegalArgumentException::class.java) { TimelineEditor.trim(studioTake(0, 4_000, 1f), 1_000, 1_200) }
    }
}
