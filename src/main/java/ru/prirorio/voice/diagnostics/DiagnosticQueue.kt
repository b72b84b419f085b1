/*
 * Bounded FIFO buffer of samples shared between the threads that report and the thread that sends,
 * with every access synchronized on the instance. A sender first peeks a batch, then acknowledges
 * it by seq after sending, so a failed send leaves the samples queued. When the buffer is full,
 * the oldest sample is evicted and counted.
 */
package ru.prirorio.voice.diagnostics

internal class DiagnosticQueue(private val capacity: Int = 256) {
    init { require(capacity > 0) }
    var droppedCount = 0
        private set
    private val pending = ArrayDeque<DiagnosticSample>()
    val size: Int @Synchronized get() = pending.size

    @Synchronized
    fun offer(sample: DiagnosticSample) {
        // With capacity 256, the 257th offer evicts the first sample and droppedCount becomes 1.
        if (pending.size == capacity) {
            pending.removeFirst()
            droppedCount++
        }
        pending.addLast(sample)
    }

    @Synchronized
    fun peekBatch(maximum: Int = 25): List<DiagnosticSample> {
        require(maximum in 1..25)
        // take returns a new list, so the caller can send it outside the lock.
        return pending.take(maximum)
    }

    @Synchronized
    fun acknowledge(sent: List<DiagnosticSample>) {
        val sequences = sent.mapTo(mutableSetOf()) { it.seq }
        // Removal matches seq, not position, so samples that arrived while the batch was being
        // sent stay queued.
        pending.removeAll { it.seq in sequences }
    }

    @Synchronized
    fun clear() {
        pending.clear()
        droppedCount = 0
    }
}
