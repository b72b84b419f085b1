/*
 * Serializes capture reads behind one lock and tags each read with a generation number. Calling
 * invalidate makes queued reads return nothing and lets callers detect reads that have gone stale.
 */
package ru.prirorio.voice.capture

import java.util.concurrent.atomic.AtomicLong

internal class CaptureReadCoordinator {
    private val generation = AtomicLong()
    private val inputLock = Any()

    fun invalidate() {
        generation.incrementAndGet()
    }

    data class Read(val count: Int, val generation: Long)

    fun readWhen(
        eligible: () -> Boolean,
        block: () -> Int,
    ): Read? {
        /**
         * The generation is taken before the eligibility check, so an invalidate after this point
         * makes the read return zero.
         */
        val openedAt = generation.get()
        if (!eligible()) return null
        return exclusive {
            // A read invalidated before it got the lock reads nothing.
            Read(if (openedAt == generation.get()) block() else 0, openedAt)
        }
    }

    fun read(block: () -> Int): Read = checkNotNull(readWhen({ true }, block))

    fun isCurrent(read: Read): Boolean = read.generation == generation.get()

    fun <T> exclusive(block: () -> T): T = synchronized(inputLock) { block() }
}
