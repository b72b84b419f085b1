/*
 * Copies each PCM input buffer to output unchanged while keeping a running frame count modulo
 * 1024, then emits one zero-filled buffer after end of stream. The format check in onConfigure
 * guards the fixed 4-byte frame arithmetic. queueInput and getOutput must alternate, and the
 * padding length is set only when end of stream is queued. All three state fields are cleared
 * together on flush or reset.
 */
package ru.prirorio.voice.export

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

/**
 * Passes stereo 48 kHz PCM16 through unchanged and, at end of stream, appends silence
 * so the total frame count is a multiple of the AAC frame size.
 */
@OptIn(UnstableApi::class)
internal class AacFramePaddingAudioProcessor : BaseAudioProcessor() {

    /**
     * Frames queued so far, modulo 1024. For example, 1500 frames leave 476, which yields 548
     * padding frames, while an exact multiple leaves 0 and yields no padding.
     */
    private var frameRemainder: Int = 0
    /**
     * Stays 0 until end of stream, so silence never appears mid-stream.
     */
    private var paddingFrames: Int = 0
    private var endQueued: Boolean = false

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (
            inputAudioFormat.sampleRate != 48_000 ||
                inputAudioFormat.channelCount != 2 ||
                inputAudioFormat.encoding != C.ENCODING_PCM_16BIT
        ) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return
        check(!endQueued) { "PCM received after export EOS" }
        require(inputBuffer.remaining() % BYTES_PER_FRAME == 0) { "Incomplete stereo PCM16 frame" }
        // replaceOutputBuffer would overwrite undrained output, so getOutput must be called first.
        check(!hasPendingOutput()) { "Consume pending export PCM before queuing more input" }

        frameRemainder = (frameRemainder + inputBuffer.remaining() / BYTES_PER_FRAME) % FRAMES_PER_AAC_FRAME
        replaceOutputBuffer(inputBuffer.remaining()).put(inputBuffer).flip()
    }

    override fun onQueueEndOfStream() {
        if (endQueued) return
        endQueued = true
        // Frames of silence needed to complete the last AAC frame.
        paddingFrames = (FRAMES_PER_AAC_FRAME - frameRemainder) % FRAMES_PER_AAC_FRAME
    }

    override fun getOutput(): ByteBuffer {
        val processedOutput = super.getOutput()
        // Pending input PCM is returned before the padding, so the silence follows the last real
        // frame.
        if (processedOutput.hasRemaining() || paddingFrames == 0) return processedOutput

        replaceOutputBuffer(paddingFrames * BYTES_PER_FRAME).apply {
            repeat(paddingFrames * BYTES_PER_FRAME) { put(0) }
            flip()
        }
        paddingFrames = 0
        return super.getOutput()
    }

    /**
     * Keeps the stream open until the padding buffer has been taken.
     */
    override fun isEnded(): Boolean = super.isEnded() && paddingFrames == 0

    override fun onFlush(streamMetadata: AudioProcessor.StreamMetadata) {
        clearStream()
    }

    override fun onReset() {
        clearStream()
    }

    private fun clearStream() {
        frameRemainder = 0
        paddingFrames = 0
        endQueued = false
    }

    private companion object {
        const val FRAMES_PER_AAC_FRAME: Int = 1024
        const val BYTES_PER_FRAME: Int = 4
    }
}
