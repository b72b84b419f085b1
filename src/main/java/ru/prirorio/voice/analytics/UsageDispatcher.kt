/*
 * Buffers usage events in a bounded in-memory queue and sends them in batches through the supplied
 * sender. enqueue and snapshot stamp each event with an increasing sequence number and drop the
 * oldest once 256 are held. flushOnce copies up to ten events from the front under the lock, sends
 * them without holding it, and removes them by sequence only when the sender returns true. All
 * queue and snapshot-map access is synchronized on the instance.
 */
package ru.prirorio.voice.analytics

import java.util.concurrent.atomic.AtomicLong

internal class UsageDispatcher(

    private val install: String,

    private val session: String,

    private val appVersion: String,

    private val sdk: Int,

    private val sender: (UsagePayload) -> Boolean,

) {

    private val sequence = AtomicLong()

    private val queue = ArrayDeque<UsageEvent>()

    /**
     * Last snapshot per project; an equal repeat is not queued. Deleting a project clears its
     * entry so a later identical snapshot is queued again.
     */
    private val lastSnapshot = mutableMapOf<String, UsageSnapshot>()

    val pendingCount: Int

        @Synchronized get() = queue.size

    @Synchronized
    fun enqueue(
        name: UsageName,
        project: String? = null,
        code: Int? = null,
        count: Int? = null,
        elapsedMs: Long? = null,
    ) {
        // Dropping the oldest first keeps the queue at 256 entries at most.
        if (queue.size >= 256) queue.removeFirst()
        queue.addLast(UsageEvent(name, sequence.incrementAndGet(), project, code, count, elapsedMs))
        if (name == UsageName.PROJECT_DELETE && project != null) lastSnapshot.remove(project)
    }

    @Synchronized
    fun snapshot(value: UsageSnapshot) {
        if (lastSnapshot[value.project] == value) return
        lastSnapshot[value.project] = value
        if (queue.size >=
            256
        ) {
            queue.removeFirst()
        }
        queue.addLast(value.asEvent(sequence.incrementAndGet()))
    }

    fun flushOnce(): Boolean {
        // Copying under the lock lets the slow send run while other threads keep enqueueing.
        val batch = synchronized(this) { queue.take(10) }
        if (batch.isEmpty()) return true
        val accepted = try {
            sender(UsagePayload(install, session, appVersion, sdk, batch))
        } catch (e: Exception) {
            false
        }
        if (accepted) {
            // Remove only the sent events; others may have been queued while sending.
            val seqs = batch.mapTo(LinkedHashSet(), UsageEvent::seq)
            synchronized(this) { queue.removeAll { it.seq in seqs } }
        }
        return accepted
    }
}
