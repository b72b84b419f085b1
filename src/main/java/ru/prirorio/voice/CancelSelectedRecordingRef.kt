/*
 * Exposes the activity's cancelSelectedRecording as a no-argument function value for callers.
 */
package ru.prirorio.voice

private class CancelSelectedRecordingRef(private val target: MainActivity) : () -> Unit { override fun invoke() = target.cancelSelectedRecording() }
