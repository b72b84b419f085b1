package ru.prirorio.voice.capture

import java.io.File
import java.io.IOException

interface RawAudioRecorder {
    /** Number of PCM channels written by the recorder. Defaults to mono (1). */
    val channelCount: Int
        get() = 1

    /**
     * Time at which capture started, in milliseconds, or null when it is not known.
     */
    val captureStartedAtMillis: Long?
        get() = null

    /**
     * Throws IOException when recording cannot start or the PCM output cannot be opened.
     */
    @Throws(IOException::class)
    fun start(captureMode: CaptureMode, pcmOutput: File)

    fun pause()

    fun resume()

    fun stop()
}
