/*
 * Runs ReportCollector.java as a child Java process and gathers its printed lines, which lets
 * tests check what actually reached HTTP. Collector reads the listening port from the child's
 * first line and keeps reading on a daemon thread. It polls those lines in await and kills the
 * process on close. The tests cover a sender retrying against a port that is down and then up, the
 * 8 KiB body limit, and how failures are classified.
 */
package ru.prirorio.voice.diagnostics

import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.prirorio.voice.analytics.UsagePayload

/** stubs/collector/ReportCollector.java run as its own process on [port] (0: a free one); [lines] are the posts it printed. */
class Collector(port: Int = 0) : AutoCloseable {
    /**
     * Uses the current JVM's own launcher to run the source file directly, with stderr passed
     * through to the test's output.
     */
    private val process = ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/collector/ReportCollector.java", "$port")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val output = process.inputStream.bufferedReader()
    /**
     * Blocks until the child prints its first line and takes the port after its last space.
     */
    val origin = "http://127.0.0.1:" + output.readLine().substringAfterLast(' ')
    val lines: MutableList<String> = CopyOnWriteArrayList()
    /**
     * The daemon thread keeps appending lines until the stream closes, and it does not hold the
     * JVM open.
     */
    init { Thread { output.lineSequence().forEach { lines += it } }.apply { isDaemon = true }.start() }

    /**
     * Checks every 100 ms, seconds × 10 times, and returns true as soon as any line matches.
     */
    fun await(seconds: Int, test: (String) -> Boolean): Boolean =
        (0 until seconds * 10).any { lines.any(test) || run { Thread.sleep(100); false } }

    override fun close() = process.destroy()
}

class ReportCollectorTest {
    private val hexId = "0123456789abcdef0123456789abcdef"

    @Test
    fun eventsStayQueuedWhileTheCollectorIsDownAndGoOnceItIsUp() {
        // Takes a free port and closes the socket at once, so nothing listens there until
        // Collector(port) starts.
        val port = ServerSocket(0).use { it.localPort }
        val sender = HttpDiagnosticSender("http://127.0.0.1:$port/api/diagnostics/v1/events")
        val dispatcher = DiagnosticDispatcher(hexId, "0.22.8", 35, sender::send)
        dispatcher.enqueue(DiagnosticEvent.RECORD_ERROR, code = 7)
        // With nothing listening, the flush fails and the event stays queued.
        assertFalse(dispatcher.flushOnce())
        assertEquals(1, dispatcher.pendingCount)
        Collector(port).use { collector ->
            assertTrue(dispatcher.flushOnce())
            assertEquals(0, dispatcher.pendingCount)
            assertTrue(collector.await(5) { it.startsWith("/api/diagnostics/v1/events ") && "\"name\":\"record_error\",\"seq\":1,\"code\":7" in it })
        }
    }

    @Test
    fun bodiesOver8KiBAreDroppedWithoutASend() = Collector().use { collector ->
        val sender = HttpDiagnosticSender(collector.origin + "/usage")
        fun payload(project: String) = UsagePayload(hexId, hexId, "0.22.8", 35, listOf(ru.prirorio.voice.analytics.UsageEvent(ru.prirorio.voice.analytics.UsageName.APP_OPEN, 1, project)))
        // A project string of 8 200 characters pushes the body past 8 KiB, so send returns false.
        assertFalse(sender.send(payload("x".repeat(8_200))))
        assertTrue(sender.send(payload("small")))
        assertTrue(collector.await(5) { "small" in it })
        // Only the small post was printed, so the oversized one never reached the collector.
        assertEquals(1, collector.lines.size)
    }

    @Test
    fun failuresAreClassifiedByTheirRootAndCodec() {
        // Classification looks through the wrapper to the root cause: a FileNotFoundException
        // inside a RuntimeException gives 2, while a bare RuntimeException gives 9.
        assertEquals(2, DiagnosticFailure.classify(RuntimeException(java.io.FileNotFoundException())).cause)
        assertEquals(3, DiagnosticFailure.classify(SecurityException()).cause)
        assertEquals(9, DiagnosticFailure.classify(RuntimeException()).cause)
        val codec = DiagnosticFailure.classify(IllegalStateException(), isVideo = true, isDecoder = false, codecName = "OMX.qcom.video.encoder.avc", codecFormat = null)
        assertEquals(listOf(5, 2, 1, 1), listOf(codec.cause, codec.codecRole, codec.codecVendor, codec.codecMime))
        // An unrecognised codec name and no format give role 0, MIME 0 and vendor 15.
        assertEquals(listOf(0, 0, 15), DiagnosticFailure.classify(Exception(), codecName = "c2.unknown").run { listOf(codecRole, codecMime, codecVendor) })
    }
}
