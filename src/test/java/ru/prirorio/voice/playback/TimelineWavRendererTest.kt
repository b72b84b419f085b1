/*
 * Renders a whole project to a stereo WAV with TimelineWavRenderer and reads the file back. The
 * two takes are 1 s of constant 8,192 (0.25), so the middle frame shows each track's gain and
 * constant-power pan summed. The test also checks the channel count, the length and that progress
 * ends at 100.
 */
package ru.prirorio.voice.playback

import java.io.File
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTake
import ru.prirorio.voice.readWav
import ru.prirorio.voice.writeMonoWav

class TimelineWavRendererTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * 48,000 samples at 48 kHz match the 1,000 ms duration. Each take gets its own track id, so
     * its gain and pan apply separately.
     */
    private fun take(id: String, gain: Float, pan: Float) = StudioTake(
        id = id,
        audioPath = writeMonoWav(File(folder.root, "$id.wav"), ShortArray(48_000) { 8192 }).path,
        videoPath = null, durationMillis = 1_000, trimStartMillis = 0, trimEndMillis = 1_000,
        createdAtEpochMillis = 1L, trackId = "track-$id", gain = gain, effects = EffectSettings(pan = pan),
    )

    @Test
    fun rendersTrackGainAndConstantPowerPanIntoStereoWav() {
        // Two DC tracks at 0.25: one at half gain panned centre, one at full gain panned hard right.
        val project = StudioProject("p", "Project", 1L, listOf(take("a", 0.5f, 0f), take("b", 1f, 1f)))
        val progress = mutableListOf<Int>()

        // Progress values are collected in call order, and only the last one is checked.
        val wav = TimelineWavRenderer().render(project, File(folder.root, "mix.wav"), onProgress = progress::add)

        val (channels, samples) = readWav(wav)
        assertEquals(2, channels)
        // One second of frames, two interleaved samples each.
        assertEquals(48_000 * 2, samples.size)
        assertEquals(100, progress.last())
        // Centre pan is unity on both sides (cos π/4 · √2); hard right is 0 left and √2 right.
        val left = 0.25f * 0.5f
        val right = 0.25f * 0.5f + 0.25f * sqrt(2f)
        // Frame 24,000 is the 0.5 s point, away from either end of the clips.
        val middle = 24_000 * 2
        // Full scale is taken as 32,767 when comparing levels with samples.
        assertEquals(left * 32767, samples[middle].toFloat(), 2f)
        assertEquals(right * 32767, samples[middle + 1].toFloat(), 2f)
    }
}
