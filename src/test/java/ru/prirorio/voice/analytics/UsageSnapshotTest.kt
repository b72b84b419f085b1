/*
 * Builds a studio session in a temporary directory with an audio take, a take that has a video
 * file, and a pad track with one chord. It then sets the audio take's effects and checks the
 * counts, effect mask and project token that UsageSnapshot.from derives from the project.
 */
package ru.prirorio.voice.analytics

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.effects.EffectType
import ru.prirorio.voice.pad.PadChord
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.StudioSession
import ru.prirorio.voice.writeMonoWav

class UsageSnapshotTest {
    @Test
    fun countsTracksAndClipsByKindWithPadsApartAndOnlyAudibleEffects() {
        val dir = Files.createTempDirectory("usage").toFile()
        val session = StudioSession(FileProjectRepository(dir.resolve("projects")))
        // A null second argument makes an audio-only take; the next take passes a video file.
        val voice = session.addTake(writeMonoWav(dir.resolve("a.wav"), ShortArray(480)), null, 10)
        session.addTake(writeMonoWav(dir.resolve("v.wav"), ShortArray(480)), dir.resolve("v.mp4"), 10)
        session.addPadChord(session.createPadTrack().id, PadChord(0), 0, 1_000)
        // Reverb sounds; a delay at mix 0 and a disabled EQ do not.
        session.updateTrackEffects(voice.trackId, EffectSettings(reverbMix = 0.3f, delayMix = 0f, eq80GainDb = 6f, disabledEffects = setOf(EffectType.EQ)))
        val snapshot = UsageSnapshot.from(session.currentProject)
        // The expected values count the video take under audio tracks and clips as well as under
        // video. The mask has one bit set, for the reverb alone.
        assertEquals(listOf(2, 1, 0, 1, 2, 1, 0, 1, 0x10, 0), snapshot.run {
            listOf(audioTracks, videoTracks, imageTracks, padTracks, audioClips, videoClips, imageClips, padClips, effectsMask, mosaic)
        })
        assertEquals(UsageSnapshot.projectToken(session.currentProject.id), snapshot.project)
        // The token equals projectToken of the project id and is 32 characters long.
        assertEquals(32, snapshot.project.length)
    }
}
