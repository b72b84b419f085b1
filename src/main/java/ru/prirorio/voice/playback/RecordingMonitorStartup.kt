package ru.prirorio.voice.playback

/** Starts playback output and finishes the capture if that start fails. */
internal object RecordingMonitorStartup {
    /**
     * Returns true on success. On failure it calls finishCapture once, reports the error and
     * returns false.
     */
    fun start(
        startOutput: () -> Unit,
        finishCapture: () -> Unit,
        report: (Throwable) -> Unit,
    ): Boolean = try {
        startOutput()
        true
    } catch (startError: Throwable) {
        val finishError = runCatching(finishCapture).exceptionOrNull()
        // The identity check stops the exception from being added to itself, which addSuppressed
        // would reject.
        if (finishError != null && finishError !== startError) {
            // The start failure stays primary; a failure while finishing the
            // capture is attached to it as suppressed.
            startError.addSuppressed(finishError)
        }
        report(startError)
        false
    }
}
