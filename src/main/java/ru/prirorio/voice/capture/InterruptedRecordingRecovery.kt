/*
 * Scans a recordings directory for leftover take-*.pcm files and turns each one that is not still
 * being recorded into a WAV through the injected finalizer. It returns a report of recovered,
 * skipped and active files. Files are handled in name order. A file is skipped when its format
 * cannot be determined, when its length is zero or not a whole number of frames, or when a WAV
 * with the same base name already exists.
 */
package ru.prirorio.voice.capture

import java.io.File

class InterruptedRecordingRecovery(
    private val wavFinalizer: WavFileFinalizer = WavFileFinalizer(),
) {
    fun recover(
        recordingsDirectory: File,
        activePcmFiles: Set<File> = emptySet(),
    ): RecordingRecoveryReport {
        if (!recordingsDirectory.isDirectory) {
            // A missing path or a plain file gives an empty report instead of an error.
            return RecordingRecoveryReport(emptyList(), emptyList(), emptyList())
        }
        // Canonical forms let paths written differently to the same file still match the active
        // set.
        val activeCanonicalFiles = activePcmFiles.map(File::getCanonicalFile).toSet()
        val recovered = mutableListOf<RecoveredRecording>()
        val skipped = mutableListOf<File>()
        val active = mutableListOf<File>()
        // listFiles can return null, which orEmpty turns into an empty loop; sorting by name fixes
        // the processing order.
        for (pcmFile in recordingsDirectory.listFiles { file ->
            file.isFile && PCM_NAME.matches(file.name)
        }.orEmpty().sortedBy(File::getName)) {
            val format = when {
                CaptureFormatMetadata.isVersionedPcm(pcmFile) ->
                    runCatching { CaptureFormatMetadata.read(pcmFile) }.getOrNull()
                // A file that carries a capture version marker but is not recognised as versioned
                // gets no format, so it is skipped below; a read that throws is also turned into
                // null and skipped.
                CaptureFormatMetadata.hasCaptureVersionMarker(pcmFile) -> null
                else -> if (CaptureFormatMetadata.fileFor(pcmFile).exists()) {
                    runCatching { CaptureFormatMetadata.read(pcmFile) }.getOrNull()
                } else {
                    CaptureFormat(channelCount = 1)
                }
            }
            // The format is read before this check, but an active file is only listed and never
            // finalized or deleted.
            val activeFile = pcmFile.canonicalFile in activeCanonicalFiles
            if (activeFile) {
                active += pcmFile
                continue
            }
            if (format == null || pcmFile.length() <= 0L || pcmFile.length() % format.bytesPerFrame != 0L) {
                skipped += pcmFile
                continue
            }
            val wavFile = File(pcmFile.parentFile, "${pcmFile.nameWithoutExtension}.wav")
            if (wavFile.exists()) {
                skipped += pcmFile
                continue
            }
            // The frame count is multiplied by 1000 and divided by the sample rate, with a floor
            // of 1 ms; for example, 96000 bytes at 2 bytes per frame and 48000 Hz gives 48000
            // frames and 1000 ms.
            val duration = (pcmFile.length() / format.bytesPerFrame * MILLIS_PER_SECOND / format.sampleRate)
                .coerceAtLeast(1L)
            recovered += RecoveredRecording(wavFinalizer.finalize(pcmFile, wavFile, format), duration)
            // This runs only after finalize returns; an exception from finalize leaves recover and
            // ends the whole pass.
            CaptureFormatMetadata.deleteIfExists(pcmFile)
        }
        return RecordingRecoveryReport(recovered, skipped, active)
    }

    private companion object {
        val PCM_NAME = Regex("""take-[A-Za-z0-9_-]+\.pcm""")
        private const val MILLIS_PER_SECOND = 1_000L
    }
}
