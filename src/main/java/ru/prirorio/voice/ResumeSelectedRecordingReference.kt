/*
 * Holds the main activity, not the view model, and calls resumeSelectedRecording on each
 * invocation.
 */
package ru.prirorio.voice

internal class ResumeSelectedRecordingReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.resumeSelectedRecording()
    }
}
