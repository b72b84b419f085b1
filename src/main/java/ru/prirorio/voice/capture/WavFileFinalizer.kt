/*
 * Puts a WAV header in front of a raw PCM file. The format comes either from the constructor
 * defaults or from a CaptureFormat. Both entry points share one writer, which streams the header
 * and the PCM into a hidden sibling file, renames that file to the destination, and then deletes
 * the PCM.
 */
package ru.prirorio.voice.capture

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Wraps raw PCM in a WAV header by streaming into a temporary sibling file,
 * which is then renamed into place.
 */
class WavFileFinalizer(
    private val sampleRate: Int = 48000,
    private val channels: Int = 1,
    private val bitsPerSample: Int = 16
) {
    // Its own format goes straight to the header: an export may be 44.1 kHz or 24-bit, which a
    // capture's format refuses.
    @Throws(IOException::class)
    fun finalize(pcm: File, wav: File): File = write(pcm, wav, sampleRate, channels, bitsPerSample)

    @Throws(IOException::class)
    fun finalize(pcm: File, wav: File, format: CaptureFormat): File =
        write(pcm, wav, format.sampleRate, format.channelCount, format.bitsPerSample)

    private fun write(pcm: File, wav: File, sampleRate: Int, channels: Int, bitsPerSample: Int): File {
        require(pcm.isFile) { "PCM source does not exist" }
        require(!wav.exists()) { "WAV destination already exists" }
        // Requiring one directory keeps the temporary file and the rename target in the same
        // place.
        require(pcm.parentFile?.canonicalFile == wav.parentFile?.canonicalFile) {
            "PCM and WAV files must share a directory"
        }
        val temporary = File(wav.parentFile, ".${wav.name}.finalizing")
        // An existing temporary name is refused as a finalization in progress rather than
        // overwritten.
        require(!temporary.exists()) { "WAV finalization is already in progress" }
        try {
            BufferedOutputStream(FileOutputStream(temporary)).use { output ->
                output.write(
                    WavHeader.create(
                        pcm.length(),
                        sampleRate,
                        channels,
                        bitsPerSample
                    )
                )
                BufferedInputStream(FileInputStream(pcm)).use { input -> input.copyTo(output) }
                output.flush()
            }
            check(temporary.renameTo(wav)) { "Could not finalize WAV atomically" }
            check(pcm.delete()) { "WAV finalized but temporary PCM could not be removed" }
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
        return wav
    }
}
