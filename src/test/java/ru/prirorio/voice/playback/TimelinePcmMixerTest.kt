package ru.prirorio.voice.playback

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.prirorio.voice.project.StudioTake
import ru.prirorio.voice.writeMonoWav

class TimelinePcmMixerTest {
    @get:Rule val folder = TemporaryFolder()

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
        val stereo = TimelinePcmMixer(takes).use { mixer ->
            assertEquals(38_400L, mixer.totalFrames)
            mixer.renderStereoFrames(38_400)
        }
        fun leftAt(millis: Int) = stereo[millis * 48 * 2].toInt()

        assertEquals(8192, leftAt(150), 2)
        assertTrue((14_400 * 2 until 24_000 * 2).all { stereo[it].toInt() == 0 })
        assertEquals(16384 / 4, leftAt(550), 2)
        assertEquals(16384 / 2, leftAt(600), 2)
        assertEquals(16384, leftAt(750), 2)
        assertEquals(stereo[600 * 96].toInt(), stereo[600 * 96 + 1].toInt())
    }

    private fun assertEquals(expected: Int, actual: Int, delta: Int) =
        assertEquals(expected.toFloat(), actual.toFloat(), delta.toFloat())
}
