/*
 * Stores and reads a small sidecar text file, named after a PCM capture file plus ".format", that
 * records the capture's sample rate, channel count and bit depth. Writing goes through a hidden
 * temporary file that is synced and then renamed into place, so readers see either no metadata or
 * a complete file. Reading checks the exact four-line layout and rebuilds a CaptureFormat, whose
 * init checks reject unsupported values.
 */
package ru.prirorio.voice.capture

import java.io.File
import java.io.FileOutputStream

object CaptureFormatMetadata {

    private const val MAGIC = "VOICE_CAPTURE_FORMAT_V1"
    private val CAPTURE_VERSION_NAME = Regex(""".+-capture-v[0-9]+\.pcm""")

    fun fileFor(pcm: File): File = File(pcm.parentFile, "${pcm.name}.format")

    /**
     * Matches only the v1 suffix, whereas hasCaptureVersionMarker accepts any numeric version.
     */
    fun isVersionedPcm(pcm: File): Boolean = pcm.name.endsWith("-capture-v1.pcm")

    fun hasCaptureVersionMarker(pcm: File): Boolean = pcm.name.matches(CAPTURE_VERSION_NAME)

    fun writeAtomically(pcm: File, format: CaptureFormat): File {
        val metadata = fileFor(pcm)
        // Existing metadata is never overwritten, and a leftover temporary file also blocks the
        // write instead of being reused.
        require(!metadata.exists()) { "Capture format metadata already exists" }
        val temporary = File(metadata.parentFile, ".${metadata.name}.writing")
        require(!temporary.exists()) { "Capture format metadata write is already in progress" }

        val text = buildString {
            appendLine(MAGIC)
            appendLine("sampleRate=${format.sampleRate}")
            appendLine("channelCount=${format.channelCount}")
            appendLine("bitsPerSample=${format.bitsPerSample}")
        }
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(text.toByteArray(Charsets.UTF_8))
                stream.flush()
                // Syncing forces the bytes to storage before the rename publishes them.
                stream.fd.sync()
            }
            check(temporary.renameTo(metadata)) {
                "Could not persist capture format metadata atomically"
            }
            return metadata
        } catch (error: Throwable) {
            // Any failure, including a failed rename, removes the temporary file so that later
            // writes are not blocked by the check above.
            temporary.delete()
            throw error
        }
    }

    fun read(pcm: File): CaptureFormat {
        val metadata = fileFor(pcm)
        require(metadata.isFile) { "Capture format metadata is missing" }
        val lines = metadata.readLines()
        require(
            lines.size == 4 &&
                lines[0] == MAGIC &&
                lines[1].startsWith("sampleRate=") &&
                lines[2].startsWith("channelCount=") &&
                lines[3].startsWith("bitsPerSample=")
        ) { "Capture format metadata is malformed" }
        return CaptureFormat(
            sampleRate = lines[1].substringAfter('=').toIntOrNull()
                ?: throw IllegalArgumentException("Capture sample rate is malformed"),
            channelCount = lines[2].substringAfter('=').toIntOrNull()
                ?: throw IllegalArgumentException("Capture channel count is malformed"),
            bitsPerSample = lines[3].substringAfter('=').toIntOrNull()
                ?: throw IllegalArgumentException("Capture bit depth is malformed"),
        )
    }

    fun deleteIfExists(pcm: File): Boolean {
        val metadata = fileFor(pcm)
        // Returns true when no metadata remains, whether the file was absent or was just deleted.
        return !metadata.exists() || metadata.delete()
    }
}
