/*
 * Drives TimelinePcmMixer on small DC WAV files written into a per-test temporary folder. Every
 * test builds takes, opens a mixer with use so it is closed afterwards, and reads interleaved
 * stereo 16-bit values at chosen frames: left at an even index, right at the next odd one. The
 * tests cover placement by offset and linear fade-in, solo and mute selection, mix changes made
 * mid-playback, and the master limiter gain. Values are compared within ±2 through the Int
 * overload at the end of the class.
 */
package ru.prirorio.voice.playback

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import ru.prirorio.voice.capture.WavFileFinalizer
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.project.MasterSettings
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTake
import ru.prirorio.voice.project.StudioTrack
import ru.prirorio.voice.project.TrackChannelMode
import ru.prirorio.voice.project.TrackKind
import ru.prirorio.voice.writeMonoWav

class TimelinePcmMixerTest {
    /**
     * JUnit makes a fresh folder for each test and removes it afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * 14,400 samples at 48 kHz is the 300 ms the take claims. Each sample holds the same level, so
     * any frame shows the gain applied there.
     */
    private fun clip(id: String, level: Short, offsetMillis: Long, fadeInMillis: Long) = StudioTake(
        id = id,
        audioPath = writeMonoWav(File(folder.root, "$id.wav"), ShortArray(14_400) { level }).path,
        videoPath = null, durationMillis = 300, trimStartMillis = 0, trimEndMillis = 300,
        createdAtEpochMillis = 1L, offsetMillis = offsetMillis, trackId = "voice", fadeInMillis = fadeInMillis,
    )

    @Test
    fun placesClipsAtTheirOffsetsAndRampsTheFadeIn() {
        // 0..300 ms at 0.25, silence, then 500..800 ms at 0.5 with a 200 ms linear fade-in.
        val takes = listOf(clip("first", 8192, 0, 0), clip("second", 16384, 500, 200))
        // The later clip ends at 500 + 300 = 800 ms, and 800 × 48 = 38,400 frames.
        val stereo = TimelinePcmMixer(takes).use { mixer ->
            assertEquals(38_400L, mixer.totalFrames)
            mixer.renderStereoFrames(38_400)
        }
        // 48 frames per millisecond, 2 values per frame, left first.
        fun leftAt(millis: Int) = stereo[millis * 48 * 2].toInt()

        // A mono source at centre comes out at its own level on the left.
        assertEquals(8192, leftAt(150), 2)
        // Frames 14,400..24,000 (300..500 ms) fall between the clips and must be exactly zero.
        assertTrue((14_400 * 2 until 24_000 * 2).all { stereo[it].toInt() == 0 })
        // 50 ms into a 200 ms linear fade gives a quarter of the level, 100 ms gives half, and
        // after 700 ms the level is full.
        assertEquals(16384 / 4, leftAt(550), 2)
        assertEquals(16384 / 2, leftAt(600), 2)
        assertEquals(16384, leftAt(750), 2)
        // The same mono sample feeds both channels equally.
        assertEquals(stereo[600 * 96].toInt(), stereo[600 * 96 + 1].toInt())
    }

    @Test
    fun soloAndMuteDecideWhichTracksAreHeard() {
        // "a" is soloed, "b" is not, "c" is soloed but muted; the video layer is outside solo.
        fun take(track: String, level: Short, solo: Boolean, muted: Boolean = false) = clip(track, level, 0, 0)
            .copy(trackId = track, trackSolo = solo, trackMuted = muted)
        val takes = listOf(take("a", 1000, true), take("b", 2000, false), take("c", 4000, true, muted = true))
        // Frame 4,000 lies inside all three 300 ms takes, so only gains chosen by solo and mute
        // add up: only "a" is heard.
        val left = TimelinePcmMixer(takes).use { it.renderStereoFrames(4_800)[4_000 * 2].toInt() }
        assertEquals(1000, left, 2)

        val tracks = takes.mapIndexed { order, t -> StudioTrack(t.trackId, t.trackId, TrackKind.AUDIO, order = order, solo = t.trackSolo, muted = t.trackMuted) }
        val project = StudioProject("p", "P", 1L, emptyList(), tracks + StudioTrack("v", "v", TrackKind.VIDEO, order = 3), emptyList())
        // The video track is active though it is not soloed; of the audio tracks only the soloed,
        // unmuted one is.
        assertEquals(setOf("a", "v"), project.activeTrackIds())
    }

    @Test
    fun mixChangesApplyWhilePlaying() {
        // A stereo source, 0.25 left and 0.125 right.
        val pcm = File(folder.root, "stereo.pcm").apply { writeBytes(ByteArray(48_000 * 4) { (if (it % 4 == 1) 0x20 else if (it % 4 == 3) 0x10 else 0).toByte() }) }
        // Wraps the raw stereo PCM as a 2-channel WAV.
        val wav = WavFileFinalizer(channels = 2).finalize(pcm, File(folder.root, "stereo.wav"))
        // The clip's silent mono file is swapped for the stereo one, with the length stretched to
        // 1,000 ms.
        val take = clip("s", 0, 0, 0).copy(audioPath = wav.path, durationMillis = 1_000, trimEndMillis = 1_000)
        TimelinePcmMixer(listOf(take)).use { mixer ->
            val before = mixer.renderStereoFrames(4_800)
            // Index 9,000 is frame 4,500, left; 9,001 is its right.
            assertEquals(8192, before[9_000].toInt(), 2)
            assertEquals(4096, before[9_001].toInt(), 2)
            // Half gain, only the left channel, panned halfway right: constant power gives
            // cos(3π/8)·√2 on the left and sin(3π/8)·√2 on the right.
            mixer.updateTrackMix(take.trackId, 0.5f, muted = false, solo = false)
            mixer.updateTrackChannelMode(take.trackId, TrackChannelMode.LEFT)
            mixer.updateTrackEffects(take.trackId, EffectSettings(pan = 0.5f), enabled = true)
            // The last frame of a later block is checked, so the new settings have settled. Pan
            // 0.5 maps to the angle (0.5 + 1) · π/4 = 3π/8. The left source at half gain gives
            // 4,096 before panning.
            val settled = mixer.renderStereoFrames(9_600)
            val angle = 1.5f * PI.toFloat() / 4f
            assertEquals((4096 * cos(angle) * sqrt(2f)).toInt(), settled[settled.size - 2].toInt(), 2)
            assertEquals((4096 * sin(angle) * sqrt(2f)).toInt(), settled[settled.size - 1].toInt(), 2)
            // Muted, the track is gone once the master look-ahead has passed.
            mixer.updateTrackMix(take.trackId, 0.5f, muted = true, solo = false)
            // Only the last 1,200 frames must be silent; the earlier part of the block may still
            // carry audio held back by the master look-ahead.
            assertTrue(mixer.renderStereoFrames(4_800).takeLast(2_400).all { it.toInt() == 0 })
        }
    }

    @Test
    fun masterLimiterGainIsLeftOutWhileTheMasterIsSwitchedOff() {
        // 0.125 takes the limiter's +12 dB input gain only while the master effects are on.
        val take = clip("m", 4096, 0, 0)
        // A new mixer per call keeps limiter state from leaking between the two cases.
        fun level(enabled: Boolean) = TimelinePcmMixer(listOf(take)).use { mixer ->
            mixer.updateMasterEffects(MasterSettings(limiterInputGainDb = 12f).effects, enabled)
            mixer.renderStereoFrames(9_600)[8_000 * 2].toInt()
        }
        // +12 dB is about ×3.98, so 4,096 would reach about 16,300; the limiter may pull it down,
        // so only a floor of 12,000 is checked.
        assertTrue(level(enabled = true) > 12_000)
        assertEquals(4096, level(enabled = false), 2)
    }

    /**
     * Routes integer samples to the float assertion so a tolerance can be given.
     */
    private fun assertEquals(expected: Int, actual: Int, delta: Int) =
        assertEquals(expected.toFloat(), actual.toFloat(), delta.toFloat())
}
