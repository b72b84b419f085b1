/*
 * Pushes the current microphone and camera permission results into the view model, microphone
 * first.
 */
package ru.prirorio.voice

import android.Manifest

internal fun MainActivity.syncPermissions() { recorderViewModel.setMicrophonePermission(hasMicrophonePermission()); recorderViewModel.setCameraPermission(hasPermission(Manifest.permission.CAMERA)) }
