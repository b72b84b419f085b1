/*
 * Wraps a batch of events with install, session, app version and SDK level, and serializes it as a
 * version-1 JSON envelope whose events array joins each event's own JSON with commas.
 */
package ru.prirorio.voice.analytics

internal data class UsagePayload(

    val install: String,

    val session: String,

    val appVersion: String,

    val sdk: Int,

    val events: List<UsageEvent>,

) {

    fun toJson(): String = buildString {
        append("{\"v\":1")
        append(",\"install\":\"").append(install)
        append("\",\"session\":\"").append(session)
        append("\",\"appVersion\":\"").append(appVersion)
        append("\",\"sdk\":").append(sdk).append(",\"events\":[")
        events.forEachIndexed { index, event -> if (index > 0) append(','); append(event.toJson()) }
        append("]}")
    }
}
