/*
 * Chooses the audio source for capture. The unprocessed source is requested either way, and the
 * flag only sets the user-facing label and whether support is marked verified.
 */
package ru.prirorio.voice.capture

import android.media.MediaRecorder

object CaptureSourcePolicy {
    fun select(unprocessedSupported: Boolean): CaptureMode =
        if (unprocessedSupported) {
            CaptureMode(
                audioSource = MediaRecorder.AudioSource.UNPROCESSED,
                label = "Чистая запись поддерживается",
                verifiedUnprocessed = true,
            )
        } else {
            CaptureMode(
                audioSource = MediaRecorder.AudioSource.UNPROCESSED,
                label = "Чистая запись запрошена · raw-режим не подтверждён телефоном",
                verifiedUnprocessed = false,
            )
        }
}
