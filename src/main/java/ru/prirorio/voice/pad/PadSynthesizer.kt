/*
 * Mixes pad voice events into interleaved stereo float buffers as wavetable voices with smooth
 * attack and release envelopes. The constructor drops events with zero or negative velocity,
 * converts millisecond times to frames, sorts the voices by start, builds a max-stop tree over
 * them and derives one gain from the peak summed velocity. addStereo then walks that tree to reach
 * only voices that overlap the requested frame window and adds their samples into the caller's
 * buffer. Each call works out every voice's table position from absolute frame numbers, so blocks
 * can be rendered in any order.
 */
package ru.prirorio.voice.pad

class PadSynthesizer(
    events: List<PadVoiceEvent>,
    timbre: PadTimbre,
    sampleRate: Int = 48_000
) {
    private val attackFrames: Long
    private val releaseFrames: Long
    private val voices: Array<Voice>
    // Interval tree over voices sorted by start: each node holds the latest stop frame of its range.
    private val intervalStops: LongArray
    private val gain: Double
    val tailMillis: Long = 1_000L

    init {
        require(sampleRate in 8_000..192_000) { "Unsupported pad sample rate" }
        val attackMillis = when (timbre) {
            PadTimbre.DARK -> 550L
            PadTimbre.STRINGS -> 300L
            PadTimbre.WARM -> 450L
            PadTimbre.AIR -> 650L
            PadTimbre.VELVET -> 850L
            PadTimbre.MIST -> 1_100L
        }
        // At 48 000 Hz, WARM gives 450 * 48 000 / 1 000 = 21 600 frames.
        attackFrames = attackMillis * sampleRate / 1_000L
        releaseFrames = tailMillis * sampleRate / 1_000L
        val audible = events.filter { it.velocity > 0f }
        // Keeps (endMillis + tailMillis) * sampleRate within Long, so end and stop cannot
        // overflow.
        audible.forEach { event ->
            require(event.endMillis <= Long.MAX_VALUE / sampleRate - tailMillis) {
                "Note time is too large"
            }
        }
        // Each distinct note fetches its table once, and voices with that note share it.
        val tables = audible.map { it.midiNote }.distinct().associateWith {
            PadTables.get(it, timbre, sampleRate)
        }
        // addRange's pruning relies on this order, because the first voice of any range then has
        // the range's earliest start.
        voices = audible
            .sortedWith(compareBy<PadVoiceEvent> { it.startMillis }.thenBy { it.midiNote })
            .map { event ->
                val start = event.startMillis * sampleRate / 1_000L
                val end = event.endMillis * sampleRate / 1_000L
                // The phase mixes the start time with note * 997, so two different notes that
                // start together read from different table positions.
                Voice(
                    start = start,
                    end = end,
                    stop = end + releaseFrames,
                    velocity = event.velocity.toDouble(),
                    table = tables.getValue(event.midiNote),
                    phase = ((event.startMillis % PadTables.SIZE + event.midiNote * 997L) % PadTables.SIZE).toInt(),
                    clipGain = event.gainRegions.takeIf { it.isNotEmpty() }?.let {
                        // A voice with no gain regions gets null, which addVoice treats as a
                        // factor of 1.
                        PadVoiceGain(it, event.endMillis, sampleRate)
                    }
                )
            }
            .toTypedArray()
        // Four slots per voice are enough for a heap-numbered tree rooted at 1, and the minimum of
        // one keeps the array non-empty when there are no voices.
        intervalStops = LongArray(maxOf(1, voices.size * 4))
        if (voices.isNotEmpty()) {
            indexRange(1, 0, voices.size)
        }
        var active = 0.0
        var peak = 0.0
        // In this sweep a start adds the velocity and a stop subtracts it. On equal frames the
        // negative entry sorts first, so velocity 0.5 on [0, 100) followed by 0.7 from 100 peaks
        // at 0.7, not 1.2.
        voices
            .flatMap {
                listOf(
                    it.start to it.velocity,
                    it.stop to -it.velocity
                )
            }
            .sortedWith(compareBy<Pair<Long, Double>> { it.first }.thenBy { it.second })
            .forEach {
                active += it.second
                peak = maxOf(peak, active)
            }
        val headroom = if (timbre == PadTimbre.VELVET || timbre == PadTimbre.MIST) 0.68 else 0.85
        // A peak of 2.0 with WARM gives 0.85 / 2.0 = 0.425, and a peak below 1 leaves the gain at
        // the full headroom.
        gain = headroom / maxOf(1.0, peak)
    }

    fun addStereo(startFrame: Long, output: FloatArray) {
        require(startFrame >= 0L) { "Start frame must be non-negative" }
        require(output.size % 2 == 0) { "Expected interleaved stereo" }
        val frameCount = output.size / 2
        require(startFrame <= Long.MAX_VALUE - frameCount) { "Frame interval is too large" }
        val endExclusive = startFrame + frameCount
        if (voices.isNotEmpty() && frameCount > 0) {
            addRange(1, 0, voices.size, startFrame, endExclusive, output)
        }
    }

    /**
     * Children of node n are 2n and 2n + 1, and each node stores the latest stop in voices[first,
     * endExclusive).
     */
    private fun indexRange(node: Int, first: Int, endExclusive: Int): Long {
        val stop = if (endExclusive - first == 1) {
            voices[first].stop
        } else {
            val middle = (first + endExclusive) ushr 1
            maxOf(
                indexRange(node * 2, first, middle),
                indexRange(node * 2 + 1, middle, endExclusive)
            )
        }
        intervalStops[node] = stop
        return stop
    }

    private fun addRange(
        node: Int,
        first: Int,
        endExclusive: Int,
        start: Long,
        finish: Long,
        output: FloatArray
    ) {
        // If every voice in the range has stopped by start, or the earliest one starts at or after
        // finish, no voice in it can overlap the window.
        if (intervalStops[node] <= start || voices[first].start >= finish) return
        if (endExclusive - first == 1) {
            addVoice(voices[first], start, finish, output)
            return
        }
        val middle = (first + endExclusive) ushr 1
        addRange(node * 2, first, middle, start, finish, output)
        addRange(node * 2 + 1, middle, endExclusive, start, finish, output)
    }

    private fun addVoice(voice: Voice, start: Long, finishExclusive: Long, output: FloatArray) {
        val first = maxOf(start, voice.start)
        val lastExclusive = minOf(finishExclusive, voice.stop)
        // This is the envelope level reached at note end, so a note shorter than the attack
        // releases from that lower level instead of jumping.
        val attackTotal = attack(voice.end - voice.start)
        val velocity = gain * voice.velocity
        // The cursor wraps every PadTables.SIZE frames, the same period that PadTables.MASK gives
        // the other taps.
        var cursor = ((first - voice.start + voice.phase) % PadTables.SIZE).toInt()
        for (frame in first until lastExclusive) {
            val attackGain = if (frame < voice.end) {
                attack(frame - voice.start)
            } else {
                // The ratio falls from 1 at end to 0 at stop.
                smooth((voice.stop - frame).toDouble() / releaseFrames) * attackTotal
            }
            val value = voice.table[cursor]
            val clipGain = voice.clipGain
            val clipFactor = if (clipGain == null) {
                1f
            } else {
                clipGain.gainAt(frame)
            }
            // Taps a third and two thirds of the table further give each channel its own colour.
            val leftTap = voice.table[(cursor + 43_690) and PadTables.MASK]
            val rightTap = voice.table[(cursor + 87_381) and PadTables.MASK]
            val width = attackGain * velocity * clipFactor
            // Since frame - start stays below frameCount, the offset fits in an Int.
            val index = (frame - start).toInt() * 2
            output[index] += ((0.80 * value + 0.20 * leftTap) * width).toFloat()
            output[index + 1] += ((0.80 * value + 0.20 * rightTap) * width).toFloat()
            cursor = (cursor + 1) and PadTables.MASK
        }
    }

    private fun attack(age: Long): Double = smooth(age.toDouble() / attackFrames)

    private data class Voice(
        val start: Long,
        val end: Long,
        val stop: Long,
        val velocity: Double,
        val table: FloatArray,
        val phase: Int,
        val clipGain: PadVoiceGain?
    )

    private companion object {
        fun smooth(value: Double): Double {
            val x = value.coerceIn(0.0, 1.0)
            // Smoothstep gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends.
            return x * x * (3.0 - 2.0 * x)
        }
    }
}
