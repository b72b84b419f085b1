/*
 * Exposes the activity's startSelectedRecording as a no-argument function value.
 */
package ru.prirorio.voice

private class StartSelectedRecordingRef(private val target: MainActivity) : () -> Unit { override fun invoke() = target.startSelectedRecording() }
