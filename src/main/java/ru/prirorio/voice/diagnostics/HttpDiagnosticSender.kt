/*
 * Sends a JSON report from either payload type as one POST to the endpoint and reports whether the
 * server accepted it, with a size cap, short timeouts and no redirects; the companion resolves
 * which server to use.
 */
package ru.prirorio.voice.diagnostics

import java.net.HttpURLConnection
import java.net.URL
import ru.prirorio.voice.analytics.UsagePayload

public class HttpDiagnosticSender(
    private val endpoint: String,
) {
    internal fun send(payload: DiagnosticPayload): Boolean {
        return sendJson(payload.toJson())
    }

    internal fun send(payload: UsagePayload): Boolean {
        return sendJson(payload.toJson())
    }

    /**
     * Both send overloads funnel here, so the size limit, timeouts and success rule are the same
     * for diagnostic and usage reports.
     */
    private fun sendJson(json: String): Boolean {
        val body = json.toByteArray(Charsets.UTF_8)
        // The cap is measured in UTF-8 bytes, not characters; an oversized report returns false
        // without opening any connection.
        if (body.size > 8192) {
            return false
        }
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            // A redirect response is not followed, so a 3xx status simply yields false.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 2_000
            connection.readTimeout = 2_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { output -> output.write(body) }
            // Only 204 counts as success; any other status gives false, while timeouts and I/O
            // errors are thrown to the caller after the finally block disconnects.
            connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** The reports' server: [default], or the origin a run names in the system property voice.reports.origin. */
        fun origin(default: String): String = System.getProperty("voice.reports.origin") ?: default
    }
}
