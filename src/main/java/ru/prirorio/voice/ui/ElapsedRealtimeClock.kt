/*
 * Supplies milliseconds since boot from SystemClock as a callable Long source.
 */
package ru.prirorio.voice.ui

import android.os.SystemClock

object ElapsedRealtimeClock : () -> Long {
    override fun invoke() = SystemClock.elapsedRealtime()
}
