/*
 * Builds the 44-byte little-endian RIFF/WAVE header for uncompressed PCM. It checks that every
 * field fits its width before writing anything.
 */
package ru.prirorio.voice.capture

import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavHeader {
    private const val HEADER_SIZE = 44
    private const val MAX_UNSIGNED_INT = 0xffff_ffffL

    fun create(dataSize: Long, sampleRate: Int, channels: Int, bitsPerSample: Int): ByteArray {
        // The RIFF size field stores 36 plus the data size as an unsigned 32-bit value, so the
        // data is capped at 0xFFFFFFFF minus 36. The later toInt calls keep the low 32 bits.
        require(dataSize in 0..(MAX_UNSIGNED_INT - 36L)) { "PCM data is too large for RIFF" }
        require(sampleRate > 0) { "Sample rate must be positive" }
        require(channels in 1..0xffff) { "Channel count is not representable in WAV" }
        require(bitsPerSample in 8..0xffff && bitsPerSample % 8 == 0) {
            "Bits per sample must be a positive whole-byte value"
        }
        // Example: stereo 16-bit audio at 48000 Hz gives blockAlign 2*16/8 = 4 and byteRate
        // 48000*4 = 192000.
        val blockAlign = channels.toLong() * bitsPerSample / 8L
        val byteRate = sampleRate * blockAlign
        require(blockAlign <= 0xffffL) { "Block alignment is not representable in WAV" }
        require(byteRate <= MAX_UNSIGNED_INT) { "Byte rate is not representable in WAV" }
        return ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).apply {
            putAscii("RIFF")
            putInt((36L + dataSize).toInt())
            putAscii("WAVE")
            putAscii("fmt ")
            putInt(16)
            // Format tag 1 marks integer PCM. The 16 written just before it is the fmt chunk
            // length.
            putShort(1)
            putShort(channels.toShort())
            putInt(sampleRate)
            putInt(byteRate.toInt())
            putShort(blockAlign.toShort())
            putShort(bitsPerSample.toShort())
            putAscii("data")
            putInt(dataSize.toInt())
        }.array()
    }

    private fun ByteBuffer.putAscii(value: String) {
        require(value.length == 4)
        value.forEach { put(it.code.toByte()) }
    }
}
