package ru.prirorio.voice.capture

object CaptureSourcePolicy {
    private const val AUDIO_SOURCE_UNPROCESSED = 9

    /**
     * The unprocessed source is requested either way; only the label and verified flag reflect
     * support.
     */
    fun select(unprocessedSupported: Boolean): CaptureMode =
        if (unprocessedSupported) {
            CaptureMode(
                audioSource = AUDIO_SOURCE_UNPROCESSED,
                label = "Чистая запись поддерживается",
                verifiedUnprocessed = true,
            )
        } else {
            CaptureMode(
                audioSource = AUDIO_SOURCE_UNPROCESSED,
                label = "Чистая запись запрошена · raw-режим не подтверждён телефоном",
                verifiedUnprocessed = false,
            )
        }
}
