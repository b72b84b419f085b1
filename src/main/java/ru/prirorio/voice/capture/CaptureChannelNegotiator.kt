/*
 * Opens a 48 kHz microphone capture by trying channel counts in order: stereo then mono, unless
 * mono is forced or stereo is unsupported. Callers supply create, activate and release callbacks.
 * Each candidate is checked for initialization and exact format before it is activated. A rejected
 * or failed candidate is released before the next count is tried or the error is rethrown.
 */
package ru.prirorio.voice.capture

internal class CaptureChannelNegotiator {

    fun <T : CaptureCandidate> negotiate(
        mode: CaptureChannelMode,
        supportedChannelCounts: List<Int>,
        create: (Int) -> T,
        activate: (T, Int) -> Unit,
        release: (T) -> Unit,
    ): NegotiatedCapture<T> {
        // For example, AUTO with supported counts [1] gives [1]. An empty list is treated as
        // unknown and still tries stereo first.
        val attempts = attemptOrder(mode = mode, supportedChannelCounts = supportedChannelCounts)
        var lastError: CaptureFormatUnavailableException? = null

        for ((index, channelCount) in attempts.withIndex()) {
            var candidate: T? = null
            try {
                candidate = create(channelCount)
                if (!candidate.isInitialized) {
                    throw CaptureFormatUnavailableException("Microphone capture is not initialized")
                }
                // The device may hand back a different format, so the reported channels and rate
                // must match exactly or the attempt counts as unavailable.
                if (candidate.channelCount != channelCount ||
                    candidate.captureSampleRate != SAMPLE_RATE
                ) {
                    throw CaptureFormatUnavailableException(
                        "Microphone returned ${candidate.channelCount} channels at " +
                            "${candidate.captureSampleRate} Hz",
                    )
                }

                activate(candidate, channelCount)
                return NegotiatedCapture(
                    value = candidate,
                    channelCount = channelCount,
                    // Mono was settled on although stereo was requested or tried first.
                    stereoFallback = channelCount == 1 && (
                        mode == CaptureChannelMode.STEREO ||
                            attempts.first() == 2
                        ),
                )
            } catch (exception: CaptureFormatUnavailableException) {
                // Format failures, including any thrown from activate, release the candidate and
                // move on to the next channel count. Release errors are swallowed so the original
                // error is kept.
                candidate?.let { runCatching { release(it) } }
                lastError = exception
                if (index == attempts.lastIndex) {
                    break
                }
            } catch (exception: Throwable) {
                // Any other failure releases the candidate and stops negotiation without trying
                // further counts.
                candidate?.let { runCatching { release(it) } }
                throw exception
            }
        }

        // Reached only when every attempt failed with a format error; the last such error becomes
        // the cause.
        throw IllegalStateException(
            "Device does not support 48 kHz PCM capture",
            lastError,
        )
    }

    private fun attemptOrder(
        mode: CaptureChannelMode,
        supportedChannelCounts: List<Int>,
    ): List<Int> = when (mode) {
        CaptureChannelMode.MONO -> listOf(1)
        CaptureChannelMode.STEREO, CaptureChannelMode.AUTO -> when {
            supportedChannelCounts.isEmpty() || supportedChannelCounts.contains(2) ->
                listOf(2, 1)
            else -> listOf(1)
        }
    }

    private companion object {
        const val SAMPLE_RATE: Int = 48_000
    }
}
