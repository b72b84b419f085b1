package ru.prirorio.voice.project

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StudioSessionTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Clips of the timeline as "id trimStart-trimEnd @offset", in timeline order. */
    private fun StudioSession.timeline() = currentProject.clips.sortedBy { it.offsetMillis }
        .map { "${it.id} ${it.trimStartMillis}-${it.trimEndMillis} @${it.offsetMillis}" }

    @Test
    fun editsChangeTimelineAndUndoStepsBackThroughThem() {
        val root = tmp.newFolder("projects")
        var clock = 1_000L
        var ids = 0
        // The clock advances on every read. Ids run n0, n1, …, and the take receives n1.
        val session = StudioSession(FileProjectRepository(root), { clock++ }, { "n${ids++}" })
        assertFalse(session.canUndo)

        val take = session.addTake(File("a.m4a"), null, durationMillis = 4_000L)
        assertEquals(listOf("take-n1 0-4000 @0"), session.timeline())

        session.trimClip(take.id, 500L, 3_500L)
        assertEquals(listOf("take-n1 500-3500 @0"), session.timeline())

        // The cursor at 1000 ms on the timeline is 1500 ms into the source.
        val (left, right) = session.splitClipAtTimeline(take.id, 1_000L)
        val afterSplit = listOf("${left.id} 500-1500 @0", "${right.id} 1500-3500 @1000")
        assertEquals(afterSplit, session.timeline())

        session.moveTake(right.id, 2_500L)
        assertEquals(listOf("${left.id} 500-1500 @0", "${right.id} 1500-3500 @2500"), session.timeline())

        // Each undo steps back one edit: first the move, then the split.
        assertTrue(session.undoLastEdit())
        assertEquals(afterSplit, session.timeline())
        assertTrue(session.undoLastEdit())
        assertEquals(listOf("take-n1 500-3500 @0"), session.timeline())
        // The undone state is what is on disk.
        assertEquals(session.currentProject.clips, FileProjectRepository(root).loadAll().single().clips)
    }

    @Test
    fun tracksStayGroupedVisualFirstAndMoveWithinTheirGroup() {
        var ids = 0
        // A fixed clock is enough here; only ids need to differ.
        val session = StudioSession(FileProjectRepository(tmp.newFolder("projects")), { 1L }, { "n${ids++}" })
        val voice = session.createEmptyTrack(TrackKind.AUDIO)
        val guitar = session.createEmptyTrack(TrackKind.AUDIO)
        val video = session.createEmptyTrack(TrackKind.VIDEO)
        val image = session.createEmptyTrack(TrackKind.IMAGE)
        fun names() = session.currentProject.tracks.sortedBy { it.order }.map { it.name }
        // A visual track made after the audio still comes before it.
        assertEquals(listOf("Видео 1", "Картинки 1", "Звук 1", "Звук 2"), names())

        session.reorderTracks(TrackKind.AUDIO, listOf(guitar.id, voice.id))
        assertEquals(listOf("Видео 1", "Картинки 1", "Звук 2", "Звук 1"), names())
        // Video and image layers share one group; the audio keeps its new order.
        session.reorderTracks(TrackKind.VIDEO, listOf(image.id, video.id))
        assertEquals(listOf("Картинки 1", "Видео 1", "Звук 2", "Звук 1"), names())
        // Orders stay dense, 0..3, across both groups.
        assertEquals(listOf(0, 1, 2, 3), session.currentProject.tracks.map { it.order }.sorted())
        // The order must name the whole group.
        assertThrows(IllegalArgumentException::class.java) { session.reorderTracks(TrackKind.AUDIO, listOf(voice.id)) }
    }
}
