/*
 * Releases the activity's camera recorder when the Compose effect that returned this object is
 * disposed.
 */
package ru.prirorio.voice

import androidx.compose.runtime.DisposableEffectResult

class CameraRecorderDisposable(
    private val activity: MainActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.cameraRecorder?.release()
        // Clearing the field and the ready flag after release stops later code from reusing a
        // released recorder.
        activity.cameraRecorder = null
        activity.cameraReady = false
    }
}
