package ru.prirorio.voice.denoise

import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.prirorio.voice.readWav
import ru.prirorio.voice.writeMonoWav

class WavDenoiserTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun denoiserQuietsTheNoiseAndKeepsTheTone() {
        // 1 s of hiss alone, then 0.5 s of a 440 Hz tone over the same hiss.
        val random = Random(7)
        // 72,000 samples at 48 kHz. The first 48,000 are hiss alone, and the last 24,000 are tone
        // plus hiss.
        val noisy = ShortArray(72_000) { i ->
            val tone = if (i >= 48_000) 6_000 * sin(2 * PI * 440 * i / 48_000) else 0.0
            (tone + (random.nextFloat() - 0.5f) * 1_000).toInt().toShort()
        }
        val source = writeMonoWav(File(folder.root, "noisy.wav"), noisy)
        val (channels, clean) = readWav(WavDenoiser().denoise(source, File(folder.root, "clean.wav"), 1f))
        assertEquals(1, channels)
        // The output has the same length as the input, so nothing is padded or trimmed.
        assertEquals(noisy.size, clean.size)
        fun rms(x: ShortArray, from: Int, to: Int) = sqrt((from until to).sumOf { x[it].toDouble() * x[it] } / (to - from))
        // Both windows start well into their section, leaving the reducer's settling out of the
        // measure.
        val hiss = rms(clean, 24_000, 48_000) / rms(noisy, 24_000, 48_000)
        val tone = rms(clean, 56_000, 72_000) / rms(noisy, 56_000, 72_000)
        // The reducer takes off at most about 2 dB, and less where the tone stands over the hiss.
        assertTrue("hiss $hiss", hiss < 0.88)
        assertTrue("tone $tone", tone > 0.93)

        // Strength 0 copies the take unchanged.
        assertArrayEquals(noisy, readWav(WavDenoiser().denoise(source, File(folder.root, "copy.wav"), 0f)).second)
    }
}
