/*
 * Feeds 23 events into a DiagnosticDispatcher whose sender records each batch's sequence numbers
 * and answers through a swappable lambda. The test shows that failed flushes keep the batch
 * queued, that successful flushes drain it ten at a time, and that an empty queue succeeds without
 * a send.
 */
package ru.prirorio.voice.diagnostics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticDispatcherTest {
    @Test
    fun flushSendsBatchesOfTenAndKeepsFailedOnesForRetry() {
        val sent = mutableListOf<List<Long>>()
        var answer: () -> Boolean = { false }
        // The sender records the seq of every event in a payload before answering, so failed
        // attempts are recorded too.
        val dispatcher = DiagnosticDispatcher("0123456789abcdef0123456789abcdef", "1.2.3", 35) { payload ->
            sent += payload.events.map { it.seq }
            answer()
        }
        repeat(23) { dispatcher.enqueue(DiagnosticEvent.SEEK, percent = 150) }

        // A refused send and a throwing sender both leave the batch queued.
        assertFalse(dispatcher.flushOnce())
        answer = { throw java.io.IOException("offline") }
        assertFalse(dispatcher.flushOnce())
        assertEquals(23, dispatcher.pendingCount)

        answer = { true }
        // Three successful flushes take batches of 10, 10 and 3.
        assertTrue(dispatcher.flushOnce())
        assertTrue(dispatcher.flushOnce())
        assertTrue(dispatcher.flushOnce())
        assertEquals(0, dispatcher.pendingCount)
        // Nothing left: success without calling the sender.
        assertTrue(dispatcher.flushOnce())

        val first = (1L..10L).toList()
        // The first batch appears three times: the refused attempt, the throwing attempt, then the
        // accepted one.
        assertEquals(listOf(first, first, first, (11L..20L).toList(), (21L..23L).toList()), sent)
    }
}
