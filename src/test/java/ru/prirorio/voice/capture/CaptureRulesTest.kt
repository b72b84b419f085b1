package ru.prirorio.voice.capture

import android.media.AudioDeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules recording rests on, where the screen's tests take other paths. */
class CaptureRulesTest {
    /**
     * A capture candidate with a fixed channel count, initialised and running at 48 kHz unless
     * told otherwise.
     */
    private class Candidate(
        override val channelCount: Int,
        override val isInitialized: Boolean = true,
        override val captureSampleRate: Int = 48_000,
    ) : CaptureCandidate

    @Test
    fun aTakeInAProjectWithClipsStartsWhereAskedButNeverBeforeZero() {
        assertEquals(5_000L, RecordingStartPolicy.startMillis(5_000, projectHasClips = true))
        // A start of -300 ms is clamped to 0.
        assertEquals(0L, RecordingStartPolicy.startMillis(-300, projectHasClips = true))
    }

    @Test
    fun theOverdubCorrectionIsKeptPerKindAndNameOfOutput() {
        val headphones = OverdubCorrectionRoutePolicy.preferenceKey(11, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "Наушники")
        // Plugged in again, the same headphones get a new id, and the name may differ in case and spaces.
        assertEquals(headphones, OverdubCorrectionRoutePolicy.preferenceKey(12, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, " наушники "))
        // The same name on an output of another kind gets its own key.
        assertNotEquals(headphones, OverdubCorrectionRoutePolicy.preferenceKey(11, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Наушники"))
        // An output of unknown kind shares the system's correction.
        assertEquals(
            OverdubCorrectionRoutePolicy.preferenceKey(null, null, null),
            OverdubCorrectionRoutePolicy.preferenceKey(11, null, "Наушники"),
        )
    }

    @Test
    fun stereoThatTheDeviceCannotGiveFallsBackToMonoAndAllElseFails() {
        val negotiator = CaptureChannelNegotiator()
        val released = mutableListOf<Candidate>()
        // Stereo asked, one channel given: that candidate is released and mono is settled on.
        val tried = mutableListOf<Candidate>()
        // With no channel list, AUTO asks for stereo first. Every candidate here gives one
        // channel, so the first is released and the second is kept.
        val negotiated = negotiator.negotiate(CaptureChannelMode.AUTO, emptyList(), { Candidate(1).also(tried::add) }, { _, _ -> }, { released += it })
        assertEquals(listOf(tried[0]), released)
        assertSame(tried[1], negotiated.value)
        assertTrue(negotiated.stereoFallback && negotiated.channelCount == 1)
        // Stereo asked of a device that lists none: mono only is tried, and that is a fallback.
        tried.clear()
        assertTrue(negotiator.negotiate(CaptureChannelMode.STEREO, listOf(1), { Candidate(it).also(tried::add) }, { _, _ -> }, {}).stereoFallback)
        assertEquals(listOf(1), tried.map { it.channelCount })
        // When no format starts, the last format failure is the cause.
        val failure = assertThrows(IllegalStateException::class.java) {
            // A 44.1 kHz candidate fails as a format problem. With no format left,
            // IllegalStateException wraps the last of those failures.
            negotiator.negotiate(CaptureChannelMode.STEREO, listOf(2), { Candidate(it, captureSampleRate = 44_100) }, { _, _ -> }, {})
        }
        assertTrue(failure.cause is CaptureFormatUnavailableException)
        // Any other error ends the negotiation at once, the candidate released.
        released.clear()
        assertThrows(SecurityException::class.java) {
            // The start callback throws. That error passes through unwrapped, and the one
            // candidate is released exactly once.
            negotiator.negotiate(CaptureChannelMode.AUTO, listOf(2), ::Candidate, { _, _ -> throw SecurityException() }, { released += it })
        }
        assertEquals(1, released.size)
    }

    @Test
    fun theRouteGuardWaitsForTheChosenInputThenHoldsToIt() {
        val guard = RecordingRouteGuard(expectedId = 7, settleTimeoutMillis = 500)
        // No route yet, inside the 500 ms settle time, only means the input is not ready.
        assertFalse(guard.verify(null, 100))
        assertTrue(guard.verify(7, 200))
        // Once the chosen input has been seen, another id fails at once, whatever the time.
        val changed = assertThrows(IllegalStateException::class.java) { guard.verify(3, 0) }
        assertTrue(changed.message!!.startsWith("Аудиовход изменился"))
        // If the chosen input was never seen, a different id at 500 ms on the default settle time
        // is reported as not connected, not as a change.
        val missed = assertThrows(IllegalStateException::class.java) { RecordingRouteGuard(7).verify(3, 500) }
        assertTrue(missed.message!!.startsWith("Android не подключил выбранный микрофон"))
    }
}
