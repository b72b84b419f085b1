package ru.prirorio.voice.project

import org.junit.Assert.assertEquals
import org.junit.Test

class MediaImportPlacementTest {
    /**
     * The id counter is shared by every import in a test, so generated ids never repeat.
     */
    private var ids = 0
    private fun audio(id: String, ms: Long) = MediaSource(id, "$id.wav", null, ms, 1L)
    private val batch = listOf(
        audio("a", 3_000), audio("b", 4_000),
        MediaSource("v", "v.wav", "v.mp4", 5_000, 1L), MediaSource("i", "", null, 5_000, 1L, "i.png"),
    )
    private fun StudioProject.import(sources: List<MediaSource>, placement: ImportPlacement) =
        MediaImportPlacement.apply(this, sources, placement, null) { "${ids++}" }

    /** Each clip as "track source start-end", sorted. */
    private fun StudioProject.lanes() = clips.map { clip ->
        "${tracks.single { it.id == clip.trackId }.name} ${clip.sourceId} ${clip.offsetMillis}-${clip.offsetMillis + clip.playbackDurationMillis}"
    }.sorted()

    @Test
    fun sequentialChainsEachKindAndSeparateStartsEverySourceOnItsOwnTrack() {
        val empty = StudioProject("p", "P", 1L, emptyList(), emptyList(), emptyList())
        // One track per kind, one after another; the video's sound gets its own lane; the image
        // lasts as long as the longer of the summed audio (7 s) and the summed video (5 s).
        assertEquals(
            listOf("Видео 1 v 0-5000", "Звук 1 a 0-3000", "Звук 1 b 3000-7000", "Звук 2 v 0-5000", "Картинки 1 i 0-7000"),
            empty.import(batch, ImportPlacement.SEQUENTIAL).lanes(),
        )
        // Every source from the start on its own track; the image lasts as long as the longest source.
        val separate = empty.import(batch, ImportPlacement.SEPARATE)
        // Track names sort Видео < Звук < Картинки, which fixes the expected order.
        assertEquals(
            listOf("Видео 1 v 0-5000", "Звук 1 a 0-3000", "Звук 2 b 0-4000", "Звук 3 v 0-5000", "Картинки 1 i 0-5000"),
            separate.lanes(),
        )
        // A lone image continues the image track that ends before the rest of the project does.
        val longer = separate.import(listOf(audio("c", 9_000)), ImportPlacement.SEQUENTIAL)
        val image = MediaSource("j", "", null, 5_000, 1L, "j.png")
        // The image starts where its track ends and runs to the project end, 4 s rather than its
        // own 5 s.
        assertEquals("Картинки 1 j 5000-9000", longer.import(listOf(image), ImportPlacement.SEPARATE).lanes().last())
    }
}
