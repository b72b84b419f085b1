/*
 * Simulates a take killed mid-capture: versioned PCM plus its format sidecar are left in a folder.
 * InterruptedRecordingRecovery.recover then has to wrap the PCM in a WAV built from the sidecar's
 * format and delete both leftovers.
 */
package ru.prirorio.voice.capture

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class InterruptedRecordingRecoveryTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun wrapsLeftoverStereoPcmInWavUsingItsFormatMetadata() {
        // What a capture killed mid-take leaves: versioned PCM (250 ms of stereo) and its format sidecar.
        val pcm = File(folder.root, "take-1234-capture-v1.pcm")
        CaptureFormatMetadata.writeAtomically(pcm, CaptureFormat(channelCount = 2))
        // 12 000 stereo 16-bit frames of 4 bytes each: 48 000 bytes, which is 250 ms at 48 kHz.
        val audio = Random(7).nextBytes(12_000 * 4)
        pcm.writeBytes(audio)

        val report = InterruptedRecordingRecovery().recover(folder.root)

        val wav = File(folder.root, "take-1234-capture-v1.wav")
        // 250 follows from 12 000 frames / 48 000 Hz; no file is reported as invalid or still
        // active.
        assertEquals(listOf(RecoveredRecording(wav, 250)), report.recovered)
        assertEquals(emptyList<File>(), report.invalidPcmFiles + report.activePcmFiles)
        val bytes = wav.readBytes()
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        assertEquals(36 + audio.size, header.getInt(4))
        assertEquals(2, header.getShort(22).toInt())
        assertEquals(48_000, header.getInt(24))
        // The byte rate is 48 000 Hz × 2 channels × 2 bytes = 192 000.
        assertEquals(192_000, header.getInt(28))
        assertEquals(audio.size, header.getInt(40))
        assertArrayEquals(audio, bytes.copyOfRange(44, bytes.size))
        // After recovery neither the PCM nor its sidecar remains.
        assertFalse(pcm.exists() || CaptureFormatMetadata.fileFor(pcm).exists())
    }
}
