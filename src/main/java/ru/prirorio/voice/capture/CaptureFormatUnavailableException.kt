/*
 * Signals that a requested capture format could not be obtained.
 */
package ru.prirorio.voice.capture

internal class CaptureFormatUnavailableException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
