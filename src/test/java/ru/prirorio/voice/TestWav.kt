package ru.prirorio.voice

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ru.prirorio.voice.capture.WavFileFinalizer

/** Writes 16-bit mono 48 kHz [samples] as [wav] through the app's own finalizer. */
fun writeMonoWav(wav: File, samples: ShortArray): File {
    val pcm = File(wav.parentFile, "${wav.name}.pcm")
    // Two bytes per 16-bit sample, little-endian as WAV stores them, so 480 samples become a
    // 960-byte file.
    val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    samples.forEach(bytes::putShort)
    pcm.writeBytes(bytes.array())
    return WavFileFinalizer().finalize(pcm, wav)
}

/** Channel count and interleaved 16-bit samples of a canonical 44-byte-header WAV. */
fun readWav(wav: File): Pair<Int, ShortArray> {
    val buffer = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    // Offset 40 holds the data size, which equals the file length minus 44 only for a canonical
    // header.
    check(buffer.getInt(40).toLong() == wav.length() - 44) { "data size does not match the file" }
    val channels = buffer.getShort(22).toInt()
    buffer.position(44)
    return channels to ShortArray(buffer.remaining() / 2) { buffer.getShort() }
}
