/*
 * Counts open decoder leases and lets one reservation block new ones. While a reservation is held,
 * tryAcquire returns null; the reservation reports quiescent once every earlier lease has closed,
 * so its holder can tell when the preview decoders are free. All state is guarded by the gate's
 * own monitor.
 */
package ru.prirorio.voice.playback

/** Coordinates preview-decoder owners and pending preparation reservations. */
class VideoPreviewDecoderGate {
    private var owners = 0
    private var reservation: Reservation? = null

    fun tryAcquire(): Lease? = synchronized(this) {
        if (reservation != null) return null
        owners += 1
        Lease()
    }

    @Synchronized
    fun reserve(): Reservation {
        check(reservation == null) { "Preview decoder preparation already reserved" }
        return Reservation().also { reservation = it }
    }

    inner class Lease internal constructor() : AutoCloseable {
        private var closed = false

        override fun close() {
            synchronized(this@VideoPreviewDecoderGate) {
                if (closed) return
                closed = true
                // Each lease decrements the count only once, so closing it repeatedly cannot drive
                // the count below zero.
                check(owners > 0)
                owners -= 1
            }
        }
    }

    inner class Reservation internal constructor() : AutoCloseable {
        val isQuiescent: Boolean get() = synchronized(this@VideoPreviewDecoderGate) {
            reservation === this && owners == 0
        }

        override fun close() {
            synchronized(this@VideoPreviewDecoderGate) {
                if (reservation === this) reservation = null
            }
        }
    }
}
