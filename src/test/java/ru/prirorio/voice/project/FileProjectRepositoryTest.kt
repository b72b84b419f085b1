/*
 * Round-trips projects through FileProjectRepository on a temporary folder. A fixture project
 * fills many optional fields, so whole-object equality after reload shows they persist. The first
 * test saves two projects, reopens the folder with a new repository, then moves one to a trash
 * folder and back, checking ordering and contents at each step. The second rewrites a saved
 * manifest's format marker to 2 and checks that image clips on a video track still load.
 */
package ru.prirorio.voice.project

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.export.ExportFinalizationSettings

class FileProjectRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The timestamp sets the project's update time, which decides load order. The other values
     * only need to come back unchanged.
     */
    private fun project(id: String, createdAt: Long) = StudioProject(
        id = id,
        name = "Song $id",
        updatedAtEpochMillis = createdAt,
        sources = listOf(MediaSource("src", "/media/a.m4a", "/media/a.mp4", 8_000L, createdAt)),
        tracks = listOf(
            StudioTrack("video", "Video 1", TrackKind.VIDEO, order = 0),
            StudioTrack(
                "audio", "Voice", TrackKind.AUDIO, gain = 1.6f, order = 1, muted = true,
                effects = EffectSettings(eq1000GainDb = 4f, reverbMix = 0.3f, pan = -0.5f, octaveDirection = -1, octaveMix = 0.7f),
                audioRenders = listOf(TrackAudioRender("src", "/media/a-denoised.wav", 0.6f, enabled = true)),
            ),
        ),
        clips = listOf(
            StudioClip("v1", "src", "video", 500L, 6_000L, 1_000L, mediaKind = ClipMediaKind.VIDEO, linkGroupId = "g"),
            StudioClip("a1", "src", "audio", 500L, 6_000L, 1_000L, linkGroupId = "g", fadeInMillis = 200L, speed = 1.25f),
            StudioClip("a2", "src", "audio", 6_000L, 8_000L, 5_000L, fadeOutCurve = FadeCurve.SOFT_S),
        ),
        exportFinalization = ExportFinalizationSettings(trimEndMillis = 7_000L),
    )

    @Test
    fun savedProjectsLoadBackAndSurviveTrashRoundTrip() {
        // Projects and trash live in separate folders; the trash folder is only resolved here, not
        // created.
        val repository = FileProjectRepository(tmp.newFolder("projects"), tmp.root.resolve("trash"))
        val older = project("p1", createdAt = 1_000L)
        val newer = project("p2", createdAt = 2_000L)
        repository.save(older)
        repository.save(newer)

        // A fresh repository on the same folder reads everything back, newest first.
        val reopened = FileProjectRepository(tmp.root.resolve("projects"), tmp.root.resolve("trash"))
        // The project updated later (2,000) comes first.
        assertEquals(listOf(newer, older), reopened.loadAll())
        assertTrue(reopened.lastLoadFailures.isEmpty())

        // The deletion time is stored with the trashed project and read back from the trash.
        reopened.moveToTrash("p1", deletedAtEpochMillis = 5_000L)
        assertEquals(listOf(newer), reopened.loadAll())
        assertEquals(listOf(TrashedProject(older, 5_000L)), reopened.loadTrash())

        // Restoring returns the project unchanged and takes it out of the trash.
        assertEquals(older, reopened.restoreFromTrash("p1"))
        assertEquals(listOf(newer, older), reopened.loadAll())
        assertTrue(reopened.loadTrash().isEmpty())
    }

    @Test
    fun anOlderFormatKeepsTheImageClipsOfItsVideoTracks() {
        val projects = tmp.newFolder("projects")
        // An image source has an empty audio path, no video path and an image path.
        val photo = MediaSource("photo", "", null, 2_000L, 1L, imagePath = "/media/photo.png")
        val project = StudioProject(
            "old", "Old", 1L, sources = listOf(photo),
            tracks = listOf(StudioTrack("video", "Видео 1", TrackKind.VIDEO, order = 0)),
            clips = listOf(StudioClip("c", "photo", "video", 0L, 2_000L, 0L, mediaKind = ClipMediaKind.IMAGE)),
        )
        // Built with only the projects folder.
        FileProjectRepository(projects).save(project)
        // The same project as format 2 wrote it.
        val manifest = projects.listFiles()!!.single()
        // Only the format marker changes, so the same content is read as format 2.
        manifest.writeText(manifest.readText().replace("format=3", "format=2"))
        assertEquals(project.clips, FileProjectRepository(projects).loadAll().single().clips)
    }
}
