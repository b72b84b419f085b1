/*
 * Builds a string key for overdub latency preferences from the current output route.
 */
package ru.prirorio.voice.capture

import java.util.Locale

object OverdubCorrectionRoutePolicy {
    fun preferenceKey(selectedOutputId: Int?, deviceType: Int?, productName: String?): String {
        if (selectedOutputId == null || deviceType == null) return LEGACY_SYSTEM_OUTPUT_KEY
        // A null product name hashes like an empty one, and trimming plus ROOT lowercasing gives "
        // Buds " and "buds" the same key. The output id only selects the legacy case and is not
        // part of the key.
        val productFingerprint = productName.orEmpty().trim().lowercase(Locale.ROOT).hashCode()
        return "$ROUTE_KEY_PREFIX$deviceType-$productFingerprint$ROUTE_KEY_SUFFIX"
    }

    private const val LEGACY_SYSTEM_OUTPUT_KEY = "overdub-latency-system-v1"
    private const val ROUTE_KEY_PREFIX = "overdub-latency-"
    private const val ROUTE_KEY_SUFFIX = "-v1"
}
