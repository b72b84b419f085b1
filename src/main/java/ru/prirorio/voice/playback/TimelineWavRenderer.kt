package ru.prirorio.voice.playback

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ru.prirorio.voice.capture.WavFileFinalizer
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTake

/**
 * Renders a timeline mix into a WAV file.
 */
class TimelineWavRenderer {
    fun render(
        project: StudioProject,
        destination: File,
        checkCancellation: () -> Unit = {},
        onProgress: (Int) -> Unit = {}
    ): File {
        // Both overloads differ only in how the mixer is built; the mixer is created after the
        // first cancellation check.
        return renderInternal(
            destination,
            checkCancellation,
            onProgress
        ) {
            TimelinePcmMixer(project)
        }
    }

    fun render(
        takes: List<StudioTake>,
        destination: File,
        checkCancellation: () -> Unit = {},
        onProgress: (Int) -> Unit = {}
    ): File {
        return renderInternal(
            destination,
            checkCancellation,
            onProgress
        ) {
            TimelinePcmMixer(takes)
        }
    }

    private fun renderInternal(
        destination: File,
        checkCancellation: () -> Unit,
        onProgress: (Int) -> Unit,
        createMixer: () -> TimelinePcmMixer
    ): File {
        // Refuses to overwrite, so a finished render is never replaced in place.
        require(!destination.exists()) { "Timeline preview already exists" }
        val destinationParent = destination.parentFile
        // The parent must exist or be creatable; a destination with no parent fails here.
        check(destinationParent?.exists() == true || destinationParent?.mkdirs() == true) {
            "Could not create timeline preview directory"
        }
        // Raw PCM goes to a hidden sibling file before it is wrapped as WAV.
        val pcm = File(destination.parentFile, ".${destination.name}.pcm")
        // A leftover PCM file is taken to mean another render is using this destination.
        require(!pcm.exists()) { "Timeline render is already in progress" }
        try {
            checkCancellation()
            createMixer().use { mixer ->
                onProgress(0)
                var lastProgress = 0
                BufferedOutputStream(FileOutputStream(pcm)).use { output ->
                    while (!mixer.isAtEnd) {
                        checkCancellation()
                        // The buffer holds two bytes per sample; with a stereo mixer, 8192 frames
                        // may give 16384 samples, or 32768 bytes.
                        val samples = mixer.renderStereoFrames(CHUNK_FRAMES)
                        val bytes = ByteBuffer
                            .allocate(samples.size * BYTES_PER_FRAME)
                            .order(ByteOrder.LITTLE_ENDIAN)
                        samples.forEach(bytes::putShort)
                        output.write(bytes.array())
                        // Capped at 99 so 100 is only reported after the WAV is finalized. For
                        // example, 4410 of 8820 frames gives 50.
                        val progress = (
                            mixer.positionFrames * 100L /
                                mixer.totalFrames.coerceAtLeast(1L)
                            ).toInt().coerceIn(0, 99)
                        // Sends each percentage only once, not once per chunk.
                        if (progress != lastProgress) {
                            lastProgress = progress
                            onProgress(progress)
                        }
                    }
                    output.flush()
                }
            }
            // Cancellation is checked around finalization so a cancelled render leaves no output.
            checkCancellation()
            val result = WavFileFinalizer(channels = 2).finalize(pcm, destination)
            checkCancellation()
            onProgress(100)
            return result
        } catch (error: Throwable) {
            pcm.delete()
            destination.delete()
            throw error
        }
    }

    private companion object {
        const val CHUNK_FRAMES = 8192

        const val BYTES_PER_FRAME = 2
    }
}
