/*
 * Polls every 10 ms until the reservation reports quiescent, then returns true.
 */
package ru.prirorio.voice.playback

import kotlinx.coroutines.delay

internal suspend fun VideoPreviewDecoderGate.Reservation.awaitQuiescent(): Boolean {
    while (!isQuiescent) delay(10)
    return true
}
