package ru.prirorio.voice.pad

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import ru.prirorio.voice.project.StudioTake

/**
 * Recognizes major and minor chords in guitar takes. Every [HOP] ms of the timeline a constant-Q
 * Goertzel bank over E2..B5 is folded into a 12-bin chromagram, scored against triad templates that
 * include the first harmonics, and a Viterbi pass with a switch penalty (plus a silence state that
 * leaves gaps) picks the chord path. Each anchor pins its chord from exactly its time through the
 * rest of the chord it lands in. The key is the major or minor key whose diatonic triads cover the most time.
 */
class GuitarChordAnalyzer {
    /** Throws CancellationException once [isCancelled] turns true. */
    fun analyze(
        source: List<StudioTake>,
        anchors: List<ChordAnchor> = emptyList(),
        progress: (Float) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): ChordAnalysis {
        // Takes without an audio file are ignored; with none left there are no chords and no key.
        val takes = source.filter { it.audioPath.isNotBlank() }
        if (takes.isEmpty()) return ChordAnalysis(emptyList(), null)
        val start = takes.minOf { it.offsetMillis }
        val end = takes.maxOf { it.offsetMillis + it.playbackDurationMillis }
        // Frames per HOP, rounded up: a 250 ms span gives 3 frames, and the clamp below makes the
        // last one 50 ms long.
        val n = ((end - start + HOP - 1) / HOP).toInt()
        val times = LongArray(n + 1) { minOf(start + it * HOP, end) }
        val chroma = Array(n) { DoubleArray(12) }
        takes.forEachIndexed { t, take ->
            val (x, fs) = read(take, isCancelled)
            val bank = bank(fs)
            for (k in 0 until n) {
                if (isCancelled()) throw CancellationException("Chord analysis cancelled")
                // Frame centre on the take's own timeline, then in the trimmed source at its speed.
                val mid = (times[k] + times[k + 1]) / 2.0 - take.offsetMillis
                if (mid >= 0 && mid < take.playbackDurationMillis) {
                    // Speed maps timeline time to source time: at speed 2, one second of timeline
                    // covers two seconds of samples.
                    val center = (mid * take.speed * fs / 1000).toInt()
                    // Bin b is MIDI note LOW + b, so (LOW + b) % 12 is its pitch class with C as
                    // 0; every octave folds into the same bin.
                    bank.forEachIndexed { b, (coeff, w) -> chroma[k][(LOW + b) % 12] += goertzel(x, center, coeff, w) }
                }
                // Reaches 0.95 after the last take; the rest of the pass ends at 1.
                progress((t + (k + 1f) / n) / takes.size * 0.95f)
            }
        }
        val loudness = chroma.map { it.sum() }
        // Frames below 1% of the loudest frame, or below 1e-4, count as quiet.
        val floor = max(loudness.max() * 0.01, 1e-4)
        val forced = IntArray(n) { -1 }
        // Anchors outside [start, end) are dropped; a later anchor in the same frame replaces an
        // earlier one.
        anchors.filter { it.atMillis in start until end }.forEach {
            val k = ((it.atMillis - start) / HOP).toInt()
            forced[k] = it.root + if (it.minor) 12 else 0
            // The frame boundary moves to the anchor time, which also becomes the end of the chord
            // before it.
            times[k] = it.atMillis
        }
        // Viterbi: emission is the template cosine (silence state only on quiet frames), a switch costs SWITCH.
        val back = Array(n) { IntArray(STATES) }
        var score = DoubleArray(STATES)
        for (k in 0 until n) {
            val prev = score
            val best = prev.indices.maxBy { prev[it] }
            score = DoubleArray(STATES) { s ->
                back[k][s] = if (prev[s] >= prev[best] - SWITCH) s else best
                val emission = when {
                    // On an anchored frame every other state is impossible, so the path must pass
                    // through the anchored chord.
                    forced[k] >= 0 && forced[k] != s -> Double.NEGATIVE_INFINITY
                    // On quiet frames silence scores 1, the best a cosine can give, and every
                    // chord 0.
                    loudness[k] < floor -> if (s == SILENCE) 1.0 else 0.0
                    // On sounding frames silence scores nothing, so the path leaves it.
                    s == SILENCE -> 0.0
                    else -> cosine(chroma[k], TEMPLATES[s])
                }
                max(prev[s], prev[best] - SWITCH) + emission
            }
        }
        val path = IntArray(n)
        path[n - 1] = score.indices.maxBy { score[it] }
        for (k in n - 1 downTo 1) path[k - 1] = back[k][path[k]]
        // An anchor's chord holds on through the recognized chord it interrupted, up to the next change.
        for (k in 0 until n - 1) if (forced[k] >= 0) {
            val resumed = path[k + 1]
            var j = k + 1
            // Example: C, Am anchored, G, G, D becomes C, Am, Am, Am, D; silence after an anchor
            // is never overwritten.
            while (resumed != SILENCE && j < n && path[j] == resumed && forced[j] < 0) path[j++] = forced[k]
        }
        val chords = mutableListOf<RecognizedChord>()
        var a = 0
        while (a < n) {
            val s = path[a]
            var b = a
            while (b + 1 < n && path[b + 1] == s) b++
            if (s != SILENCE) {
                val sum = DoubleArray(12).also { m -> (a..b).forEach { k -> chroma[k].forEachIndexed { i, v -> m[i] += v } } }
                val sims = TEMPLATES.map { cosine(sum, it) }
                val uncertain = (a..b).none { forced[it] >= 0 } &&
                    (sims[s] < 0.6 || sims.indices.any { it != s && sims[it] > sims[s] - 0.03 })
                // The end is the next run's start, so consecutive chords touch.
                chords += RecognizedChord(times[a], times[b + 1], s % 12, s >= 12, uncertain)
            }
            a = b + 1
        }
        progress(1f)
        return ChordAnalysis(chords, keyLabel(chords))
    }

    /** Mono samples of the trimmed span, decimated to about 8 kHz, and their rate. */
    private fun read(take: StudioTake, isCancelled: () -> Boolean): Pair<FloatArray, Double> =
        RandomAccessFile(take.audioPath, "r").use { f ->
            val head = ByteArray(12).also(f::readFully)
            require(String(head, 0, 4, Charsets.US_ASCII) == "RIFF" && String(head, 8, 4, Charsets.US_ASCII) == "WAVE") {
                "Not a WAV: ${take.audioPath}"
            }
            var channels = 0
            var rate = 0
            var data = -1L
            var size = 0L
            val chunk = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            // The walk stops at the data chunk, so a fmt chunk placed after it leaves channels at
            // 0 and fails the check below.
            while (data < 0 && f.filePointer + 8 <= f.length()) {
                f.readFully(chunk.array(), 0, 8)
                val id = String(chunk.array(), 0, 4, Charsets.US_ASCII)
                // Chunk lengths are unsigned 32-bit.
                val length = chunk.getInt(4).toLong() and 0xffff_ffffL
                val at = f.filePointer
                if (id == "fmt ") {
                    f.readFully(chunk.array())
                    // Format tag 1 is integer PCM; bits per sample sit at offset 14.
                    require(chunk.getShort(0).toInt() == 1 && chunk.getShort(14).toInt() == 16) { "Only 16-bit PCM WAV is supported" }
                    channels = chunk.getShort(2).toInt()
                    rate = chunk.getInt(4)
                }
                // The size is clipped to the bytes really in the file when the header claims more.
                if (id == "data") data = at.also { size = min(length, f.length() - at) }
                // Chunks are padded to an even length.
                f.seek(at + length + (length and 1))
            }
            require(channels in 1..2 && rate > 0 && data >= 0) { "Unsupported WAV: ${take.audioPath}" }
            // Integer decimation: 48 kHz gives step 6 and 8 kHz; 44.1 kHz gives step 5 and 8.82
            // kHz; rates below 16 kHz keep step 1.
            val step = max(1, rate / 8_000)
            val from = take.trimStartMillis * rate / 1000
            // Limited both by the trim and by the frames the data chunk holds after the trim
            // start.
            val frames = min((take.trimEndMillis - take.trimStartMillis) * rate / 1000, size / (2 * channels) - from)
            // Trailing frames that do not fill a whole step are dropped.
            val out = FloatArray(max(0L, frames / step).toInt())
            val group = step * channels
            val block = ByteArray(group * 2 * 4096)
            f.seek(data + from * 2 * channels)
            var i = 0
            while (i < out.size) {
                if (isCancelled()) throw CancellationException("Chord analysis cancelled")
                val m = min(4096, out.size - i)
                f.readFully(block, 0, m * group * 2)
                val pcm = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                repeat(m) {
                    var sum = 0f
                    repeat(group) { sum += pcm.get() }
                    // The mean of all channels over the step, scaled to -1..1.
                    out[i++] = sum / (group * 32_768f)
                }
            }
            out to rate.toDouble() / step
        }

    private companion object {
        const val HOP = 100L
        const val LOW = 40 // MIDI E2, the guitar's low string
        const val BINS = 44 // up to B5
        /**
         * Emissions lie between 0 and 1, so a switch costs half of a perfect frame match.
         */
        const val SWITCH = 0.5
        const val SILENCE = 24
        const val STATES = 25

        /** States 0..11 are major triads on that root, 12..23 minor; harmonics 2..4 weigh 0.6^(h-1). */
        val TEMPLATES = List(24) { s ->
            DoubleArray(12).also { t ->
                listOf(0, if (s >= 12) 3 else 4, 7).forEach {
                    val pc = (s + it) % 12
                    // 1 + 0.6 + 0.216: the note itself plus harmonics 2 and 4, which share its
                    // pitch class.
                    t[pc] += 1.816
                    // Harmonic 3, weight 0.36, sounds a fifth above.
                    t[(pc + 7) % 12] += 0.36
                }
            }
        }

        /** Goertzel coefficient and Hann window per semitone, about 34 cycles long (at most 0.4 s). */
        fun bank(fs: Double) = (0 until BINS).map { b ->
            val hz = 440.0 * 2.0.pow((LOW + b - 69) / 12.0)
            // At 8 kHz, A4 gets 34 * 8000 / 440 = 618 samples; E2 would need 0.41 s and is capped
            // at 3200.
            val len = min(34 * fs / hz, 0.4 * fs).toInt()
            // 2 cos(omega) is the Goertzel recurrence coefficient.
            2 * cos(2 * PI * hz / fs) to FloatArray(len) { (0.5 - 0.5 * cos(2 * PI * it / len)).toFloat() }
        }

        /** Amplitude of the windowed tone centred at [center]; samples outside [x] count as zero. */
        fun goertzel(x: FloatArray, center: Int, coeff: Double, window: FloatArray): Double {
            var s1 = 0.0
            var s2 = 0.0
            val first = center - window.size / 2
            for (i in window.indices) {
                val j = first + i
                val s = (if (j in x.indices) x[j] * window[i] else 0f) + coeff * s1 - s2
                s2 = s1
                s1 = s
            }
            // A Hann window sums to len / 2, so a sine of amplitude A gives A * len / 4 here and
            // the factor 4 / len returns A; the max absorbs negative rounding.
            return sqrt(max(0.0, s1 * s1 + s2 * s2 - coeff * s1 * s2)) * 4 / window.size
        }

        fun cosine(a: DoubleArray, b: DoubleArray): Double {
            val norm = sqrt(a.sumOf { it * it } * b.sumOf { it * it })
            // A silent frame has a zero norm and matches nothing.
            return if (norm == 0.0) 0.0 else a.indices.sumOf { a[it] * b[it] } / norm
        }

        /** Diatonic coverage plus weight for the tonic chord, most at the first and last chord; "Am" style. */
        fun keyLabel(chords: List<RecognizedChord>): String? {
            if (chords.isEmpty()) return null
            fun time(list: List<RecognizedChord>, root: Int, minor: Boolean) =
                list.filter { it.root == root && it.minor == minor }.sumOf { it.endMillis - it.startMillis }.toDouble()
            val key = (0 until 24).maxBy { k ->
                val major = if (k >= 12) (k + 3) % 12 else k
                // The I, ii, iii, IV, V and vi triads of that major scale; the diminished vii has
                // no template.
                listOf(0 to false, 2 to true, 4 to true, 5 to false, 7 to false, 9 to true)
                    .sumOf { (step, minor) -> time(chords, (major + step) % 12, minor) } +
                    0.5 * time(chords, k % 12, k >= 12) +
                    0.25 * time(listOf(chords.first(), chords.last()), k % 12, k >= 12)
            }
            return PadChord(key % 12, if (key >= 12) ChordQuality.MINOR else ChordQuality.MAJOR).label
        }
    }
}
