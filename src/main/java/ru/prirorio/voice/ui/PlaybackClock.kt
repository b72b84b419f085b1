/*
 * Supplies playback time as milliseconds since boot, counting deep sleep.
 */
package ru.prirorio.voice.ui

import android.os.SystemClock

object PlaybackClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
