/*
 * Renders a timeline of studio takes into interleaved stereo audio at 48 kHz, mixing 16-bit WAV
 * clips and synthesized pad voices track by track. Construction opens every WAV-backed clip and
 * builds one bus per audio track, each with its own DSP engine, followed by a master effects
 * engine and a final limiting processor. The render calls all end in renderStereoFloatFrames,
 * which primes the graph by its total latency on the first call or after a seek, then has
 * processFrames mix every bus and run the master chain. Two positions are kept:
 * inputPositionFrames drives reading from the timeline and runs ahead of the output-side
 * positionFrames by the priming latency. Render, seek and update methods share one lock, and close
 * releases files and engines once.
 */
package ru.prirorio.voice.playback

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import ru.prirorio.voice.effects.AudioDspEngine
import ru.prirorio.voice.effects.ClipEnvelope
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.effects.EffectType
import ru.prirorio.voice.effects.SignalsmithProcessor
import ru.prirorio.voice.pad.PadCrossfade
import ru.prirorio.voice.pad.PadRegion
import ru.prirorio.voice.pad.PadSynthesizer
import ru.prirorio.voice.pad.PadTimbre
import ru.prirorio.voice.pad.PadVoiceSchedule
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.FadeCurve
import ru.prirorio.voice.project.MasterSettings
import ru.prirorio.voice.project.StudioCrossfade
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTake
import ru.prirorio.voice.project.TrackChannelMode
import ru.prirorio.voice.project.TrackKind

/**
 * Owns open RandomAccessFile handles, per-track engines and two master processors, so callers must
 * call close; if construction fails, whatever was created is released before the error is
 * rethrown.
 */
class TimelinePcmMixer(
    takes: List<StudioTake>,
    crossfades: List<StudioCrossfade>,
    audioVideoOffsetMillis: Long = 0L,
) : Closeable {
    /**
     * No crossfades and a zero audio/video offset.
     */
    constructor(takes: List<StudioTake>) : this(takes, emptyList())

    /**
     * The primary constructor runs first, so buses already exist for tracks that have takes; this
     * body then replaces audibility, the master effects and the bus of every audio track in the
     * project, including tracks without takes.
     */
    constructor(project: StudioProject) : this(
        takes = project.takes,
        crossfades = project.crossfades,
        audioVideoOffsetMillis = project.audioVideoOffsetMillis,
    ) {
        // Project-level track state replaces the per-take copies used by the primary constructor.
        try {
            // Clearing drops entries seeded from takes whose track is missing from project.tracks,
            // so isAudible reports those tracks as silent.
            audibility.clear()
            project.tracks.forEach { audibility[it.id] = Audibility(it.muted, it.solo) }
            // The project's master effects are applied as given here, without the limiter-only
            // reduction that updateMasterEffects performs.
            masterEffects.settings = project.master.effects
            masterEffects.reset()
            project.tracks.filter { it.kind == TrackKind.AUDIO }.forEach { track ->
                val old = buses[track.id]
                // The bus built by init for this track is being replaced, so its engine is closed
                // first; the new bus starts from the project's track values with its smoothed gain
                // and pan at their targets.
                old?.engine?.close()
                buses[track.id] = TrackBus(
                    id = track.id,
                    gain = track.gain,
                    muted = track.muted,
                    solo = track.solo,
                    effects = track.effects,
                    effectsEnabled = track.effectsEnabled,
                    engine = AudioDspEngine(
                        SAMPLE_RATE,
                        effectiveSettings(track.effects, track.effectsEnabled),
                        alignDenoiseLatency = true,
                    ),
                    channelMode = track.channelMode,
                )
            }
        } catch (error: Throwable) {
            // close releases the clips, the engines of all current buses and both master
            // processors.
            close()
            throw error
        }
    }
    /**
     * Read by unsynchronized getters such as contentFrames. A positive offset plays audio later:
     * with 100 ms (4800 frames), output frame 4800 reads timeline frame 0.
     */
    @Volatile
    private var audioOffsetFrames: Long = millisToFrames(audioVideoOffsetMillis)

    /**
     * Interleaved output always has two channels, left then right.
     */
    val outputChannels = 2

    /**
     * Timeline frame range where one clip of a crossfade pair is faded; fadeIn is true for the
     * later clip.
     */
    private data class CrossfadeEnvelope(
        val startFrame: Long,
        val endFrame: Long,
        val fadeIn: Boolean,
        val curve: FadeCurve,
    )
    /**
     * Read state of one WAV-backed clip: the open handle, trim start in source frames, placement
     * on the timeline, fades and crossfades. readBuffer grows on demand and is reused across
     * chunks.
     */
    private data class OpenClip(
        var input: RandomAccessFile,
        val channels: Int, val originalPath: String, val activePath: String,
        var openedPath: String, val sourceStartFrame: Long, val timelineStartFrame: Long,
        val clipFrames: Long, val sourceFrames: Long, val speed: Float,
        var tempo: SpeechTempoReader?, val trackId: String,
        val fadeInFrames: Long, val fadeOutFrames: Long,
        val fadeInCurve: FadeCurve,
        val fadeOutCurve: FadeCurve,
        val crossfades: List<CrossfadeEnvelope>,
        var readBuffer: ByteArray = ByteArray(0),
    ) {
        /**
         * Samples are 16-bit, so two bytes per channel.
         */
        val bytesPerFrame get() = channels * 2
    }
    /**
     * Mute and solo per track id, consulted by isAudible.
     */
    private data class Audibility(val muted: Boolean, val solo: Boolean)
    /**
     * Mix state of one audio track. gain, channelMode and effects.pan are targets, and
     * currentGain, leftFromRight, rightFromRight, leftGain and rightGain are smoothed values that
     * follow them per frame. Panning is equal power scaled by √2: pan 0 gives angle π/4 and both
     * gains 1, pan −1 gives left √2 and right 0.
     */
    private data class TrackBus(
        val id: String,
        var gain: Float,
        var muted: Boolean,
        var solo: Boolean,
        var effects: EffectSettings,
        var effectsEnabled: Boolean,
        val engine: AudioDspEngine,
        var channelMode: TrackChannelMode = TrackChannelMode.STEREO,
        var leftFromRight: Float = channelMode.leftFromRight,
        var rightFromRight: Float = channelMode.rightFromRight,
        var currentGain: Float = gain,
        var leftGain: Float = cos((effects.pan + 1f) * PI.toFloat() / 4f) * sqrt(2f),
        var rightGain: Float = sin((effects.pan + 1f) * PI.toFloat() / 4f) * sqrt(2f),
        var wasAudible: Boolean = true,
        var tailFramesRemaining: Long = 0L,
        var peakDb: Float = -120f,
    )

    private val clips: List<OpenClip>
    /**
     * Mutable so the project constructor can replace buses after init.
     */
    private val buses: MutableMap<String, TrackBus>
    /**
     * Only WAV-backed clips; pad takes appear only in padSynths.
     */
    private val clipsByTrack: Map<String, List<OpenClip>>
    /**
     * End of the latest non-audio take; the audio offset does not apply to it.
     */
    private val visualContentFrames: Long
    /**
     * End of the latest audio take, pads included, before the audio offset.
     */
    private val audioContentFrames: Long
    /**
     * Last stage of the chain, with its limiter, after masterEffects.
     */
    private val master = SignalsmithProcessor(SAMPLE_RATE, limiter = true)
    private val masterEffects = AudioDspEngine(
        sampleRate = SAMPLE_RATE,
        settings = MasterSettings().effects,
        alignDenoiseLatency = true,
    )
    private val audibility = mutableMapOf<String, Audibility>()
    /**
     * One synthesizer per track that has pad takes.
     */
    private val padSynths: Map<String, PadSynthesizer>

    /**
     * Counts frames returned to the caller; priming does not advance it.
     */
    var positionFrames = 0L
        private set
    /**
     * Timeline-side read position; it leads positionFrames by the latency consumed during priming.
     */
    private var inputPositionFrames = 0L
    /**
     * Set at construction and by reprimeGraph; the next render first pushes the graph latency
     * through.
     */
    private var needsPrime = true
    private var closed = false
    /**
     * Buses actually mixed by the latest processFrames call, priming calls included.
     */
    var lastProcessedBusCount = 0
        private set

    init {
        // Resources are recorded as they are created so the catch block below can release them.
        val opened = mutableListOf<OpenClip>()
        val createdEngines = mutableListOf<AudioDspEngine>()
        try {
            // An empty list throws here, and the catch below frees resources and rethrows.
            require(takes.isNotEmpty()) { "Timeline has no clips" }
            // Only audio takes become clips or pads; other media kinds count only towards
            // visualContentFrames.
            val audioTakes = takes.filter { it.mediaKind == ClipMediaKind.AUDIO }
            // Seed track audibility from the per-take copies of the track state.
            takes.forEach { take ->
                audibility[take.trackId] = Audibility(take.trackMuted, take.trackSolo)
            }
            // Partner lookup for crossfades; a crossfade whose partner is not an audio take is
            // dropped.
            val takeById = audioTakes.associateBy { it.id }
            // Pad clips are synthetic: all pad clips on a track are combined into
            // one voice schedule and never opened as WAV sources.
            val padTakesByTrack = mutableMapOf<String, MutableList<StudioTake>>()
            for (take in audioTakes) {
                if (take.padChord != null) {
                    padTakesByTrack.getOrPut(take.trackId) { mutableListOf() }.add(take)
                }
            }
            val synths = mutableMapOf<String, PadSynthesizer>()
            for ((trackId, padTakes) in padTakesByTrack) {
                // The first pad take's settings apply to every pad region on the track;
                // requireNotNull throws if they are absent.
                val settings = requireNotNull(padTakes.first().padSettings)
                val regions =
                    padTakes.map { take ->
                        PadRegion(
                            chord = requireNotNull(take.padChord),
                            startMillis = take.offsetMillis,
                            endMillis = take.offsetMillis + take.playbackDurationMillis,
                            trimStartMillis = take.trimStartMillis,
                            speed = take.speed,
                            fadeInMillis = take.fadeInMillis,
                            fadeOutMillis = take.fadeOutMillis,
                            fadeInCurve = take.fadeInCurve,
                            fadeOutCurve = take.fadeOutCurve,
                            crossfades =
                                crossfades.mapNotNull { cf ->
                                    val other =
                                        when (take.id) {
                                            cf.firstClipId -> cf.secondClipId
                                            cf.secondClipId -> cf.firstClipId
                                            else -> return@mapNotNull null
                                        }
                                    val otherTake = takeById[other] ?: return@mapNotNull null
                                    // The later clip fades in, and equal offsets are resolved by
                                    // string comparison of ids: at 1000 ms each, the take with id
                                    // "b" fades in against "a".
                                    PadCrossfade(
                                        startMillis = cf.startMillis,
                                        endMillis = cf.endMillis,
                                        fadeIn =
                                            take.offsetMillis > otherTake.offsetMillis ||
                                                take.offsetMillis == otherTake.offsetMillis &&
                                                take.id > otherTake.id,
                                        curve = cf.curve,
                                    )
                                },
                        )
                    }
                // All of a track's pad regions go into one schedule, so overlapping pad clips
                // share one synthesizer.
                synths[trackId] =
                    PadSynthesizer(
                        events = PadVoiceSchedule.events(regions, settings),
                        timbre = PadTimbre.valueOf(settings.timbre),
                        sampleRate = SAMPLE_RATE,
                    )
            }
            this.padSynths = synths
            val sourceClips = audioTakes.filter { it.padChord == null }
            // Each clip is added to opened as soon as its file is open, so a failure on a later
            // file still closes the earlier ones.
            clips = sourceClips.map { take ->
                val takeCrossfades = crossfades.mapNotNull { crossfade ->
                    val otherId = when (take.id) {
                        crossfade.firstClipId -> crossfade.secondClipId
                        crossfade.secondClipId -> crossfade.firstClipId
                        else -> return@mapNotNull null
                    }
                    // toEnvelope returns null for a missing partner, which mapNotNull drops.
                    crossfade.toEnvelope(take, takeById[otherId])
                }
                openClip(take, takeCrossfades).also { opened += it }
            }
            val takesByTrack = audioTakes.groupBy { it.trackId }
            buses = mutableMapOf<String, TrackBus>()
            // One bus per track that has audio takes. Gain, mute, solo, effects and channel mode
            // come from the first take; the copies on later takes are ignored.
            for ((trackId, trackTakes) in takesByTrack) {
                val first = trackTakes.first()
                // The engine is recorded for cleanup before the bus is built, so a failure in
                // between cannot leak it.
                val engine = AudioDspEngine(
                    sampleRate = SAMPLE_RATE,
                    settings = effectiveSettings(first.effects, first.trackEffectsEnabled),
                    alignDenoiseLatency = true,
                ).also(createdEngines::add)
                buses[trackId] = TrackBus(
                    id = trackId,
                    gain = first.gain,
                    muted = first.trackMuted,
                    solo = first.trackSolo,
                    effects = first.effects,
                    effectsEnabled = first.trackEffectsEnabled,
                    engine = engine,
                    channelMode = first.trackChannelMode,
                )
            }
            clipsByTrack = clips.groupBy { it.trackId }
            // End in frames of the latest non-audio take: offset 2000 ms plus duration 500 ms
            // gives 2500 ms, or 120000 frames.
            visualContentFrames =
                takes.filter { it.mediaKind != ClipMediaKind.AUDIO }
                    .maxOfOrNull { millisToFrames(it.offsetMillis + it.playbackDurationMillis) }
                    ?: 0L
            audioContentFrames =
                audioTakes.maxOfOrNull { millisToFrames(it.offsetMillis + it.playbackDurationMillis) }
                    ?: 0L
        } catch (error: Throwable) {
            opened.forEach { runCatching { it.input.close() } }
            createdEngines.forEach { it.close() }
            // master and masterEffects are initialized before init runs, so they are closed here
            // too.
            master.close()
            masterEffects.close()
            throw error
        }
    }

    // Content length is the later of the visual end and the offset-shifted audio end.
    val contentFrames: Long
        get() {
            // The offset can be negative, and an audio end pulled below zero counts as 0: 48000
            // frames of audio with −1000 ms gives 0.
            val audioEnd = audioContentFrames + audioOffsetFrames
            return maxOf(visualContentFrames, maxOf(audioEnd, 0L))
        }
    val totalFrames: Long
        get() {
            val hasAnySolo = buses.values.any { it.solo }
            // Only buses that are audible and have something to play add a tail.
            val audibleBuses = buses.values.filter { bus ->
                isAudible(bus.id, hasAnySolo) && (clipsByTrack[bus.id].orEmpty().isNotEmpty() || padSynths.containsKey(bus.id))
            }
            // Longest tail among audible buses: the engine tail plus the pad release converted to
            // frames.
            val tailFrames = audibleBuses.maxOfOrNull { bus ->
                bus.engine.tailFrames + millisToFrames(padSynths[bus.id]?.tailMillis ?: 0L)
            } ?: 0L
            // The master tail counts only when some bus is audible. Because mute, solo and effect
            // edits change this value, isAtEnd can change while playing.
            return contentFrames + tailFrames + if (audibleBuses.isNotEmpty()) masterEffects.tailFrames else 0L
        }
    var outputPeakDb = -120f
        private set
    val trackPeakDb: Map<String, Float>
        /**
         * Returns a copy taken under the lock, so callers never see a bus mid-update.
         */
        @Synchronized get() = buses.mapValues { it.value.peakDb }
    /** Gain reduction of the final master processor in decibels. */
    val masterGainReductionDb: Float
        get() = master.gainReductionDb
    val masterCompressorGainReductionDb: Float
        get() = masterEffects.compressorGainReductionDb
    /**
     * 0 for a track without a bus.
     */
    fun compressorGainReductionDb(trackId: String): Float =
        buses[trackId]?.engine?.compressorGainReductionDb ?: 0f
    val positionMillis: Long
        get() = framesToMillis(positionFrames)
    val isAtEnd: Boolean
        get() = positionFrames >= totalFrames

    // Mono output is a downmix of the stereo render.
    @Synchronized
    @Throws(IOException::class)
    fun renderFrames(requestedFrames: Int): ShortArray {
        // Averages left and right with integer division, which truncates toward zero: 3 and 0 give
        // 1.
        val stereo = renderStereoFrames(requestedFrames)
        return ShortArray(stereo.size / outputChannels) { frame ->
            ((stereo[frame * 2] + stereo[frame * 2 + 1]) / 2).toShort()
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun renderStereoFrames(requestedFrames: Int): ShortArray = renderStereoFloatFrames(requestedFrames).let { output ->
        ShortArray(output.size) { sample -> (output[sample] * Short.MAX_VALUE).roundToInt().toShort() }
    }

    /** The stereo frames as floats clipped to ±1, for output of more than 16 bits. */
    @Synchronized
    @Throws(IOException::class)
    fun renderStereoFloatFrames(requestedFrames: Int): FloatArray {
        // A negative request throws IllegalArgumentException.
        require(requestedFrames >= 0)
        if (requestedFrames == 0 || isAtEnd) {
            return FloatArray(0)
        }
        // Priming output is discarded: inputPositionFrames advances by the latency while
        // positionFrames stays put. Example: a bus latency of 480, master effects 0 and master 64
        // prime 544 frames.
        if (needsPrime) {
            // Run the graph through its total latency once so output lines up with the timeline.
            processFrames(
                (buses.values.maxOfOrNull { it.engine.latencyFrames } ?: 0) +
                    masterEffects.latencyFrames + master.latencyFrames,
            )
            needsPrime = false
        }
        // Clamped to what remains: a total of 1000, position 900 and a request of 256 render 100.
        val frames = minOf(requestedFrames.toLong(), totalFrames - positionFrames).toInt()
        val output = processFrames(frames)
        val endFrame = totalFrames
        val hasTail = endFrame > contentFrames
        if (hasTail) {
            // The last 960 frames (20 ms), or the whole tail if shorter, fade linearly to zero.
            // With endFrame 10000 and contentFrames 9500, tailStart is 9500 and frame 9999 gets
            // fade 0.
            val tailStart = maxOf(contentFrames, endFrame - 960)
            for (frame in 0 until frames) {
                val absolute = positionFrames + frame
                if (absolute >= tailStart) {
                    val fade =
                        ((endFrame - 1 - absolute).toFloat() / (endFrame - tailStart).coerceAtLeast(1L))
                            .coerceIn(0f, 1f)
                    output[frame * 2] *= fade
                    output[frame * 2 + 1] *= fade
                }
            }
        }
        positionFrames += frames
        // The peak is measured before clamping, so overs above 0 dB still show.
        outputPeakDb =
            20f * log10((output.maxOfOrNull { kotlin.math.abs(it) } ?: 0f).coerceAtLeast(0.000001f))
        output.indices.forEach { output[it] = output[it].coerceIn(-1f, 1f) }
        return output
    }

    @Throws(IOException::class)
    private fun processFrames(frames: Int): FloatArray {
        val output = FloatArray(frames * outputChannels)
        // Timeline frame matching the first input frame of this chunk after the audio offset.
        val startFrame = inputPositionFrames - audioOffsetFrames
        // Taken over all buses, including silent ones, so alignment stays fixed when tracks are
        // muted.
        val graphLatency = buses.values.maxOfOrNull { it.engine.latencyFrames } ?: 0
        val anySolo = buses.values.any { it.solo }
        lastProcessedBusCount = 0
        buses.values.forEach { bus ->
            val trackClips = clipsByTrack[bus.id].orEmpty()
            // A bus without clips or a pad stays silent, though its latency still counts in
            // graphLatency.
            if (trackClips.isEmpty() && !padSynths.containsKey(bus.id)) {
                // A bus with neither clips nor a pad stays silent.
                bus.peakDb = -120f
                return@forEach
            }
            // Muted or non-soloed tracks are skipped and their effects reset.
            val audible = isAudible(bus.id, anySolo)
            if (!audible) {
                if (bus.wasAudible) bus.engine.reset()
                bus.wasAudible = false
                bus.tailFramesRemaining = 0L
                bus.peakDb = -120f
                return@forEach
            }
            // Buses with less latency than the graph read further back so all buses line up.
            val branchStart = startFrame - (graphLatency - bus.engine.latencyFrames)
            // Half-open overlap of the clip with [branchStart, branchStart + frames).
            val hasClip = trackClips.any { clip ->
                clip.timelineStartFrame < branchStart + frames &&
                    clip.timelineStartFrame + clip.clipFrames > branchStart
            }
            // A pad bus counts as active on every chunk, so it is processed for the whole render.
            val active = hasClip || padSynths.containsKey(bus.id)
            if (!active && bus.tailFramesRemaining <= 0L) {
                // Nothing to play and no effect tail left.
                bus.wasAudible = false
                bus.peakDb = -120f
                return@forEach
            }
            // Resuming after silence starts from a reset engine, so stale filter state or tails
            // are not heard.
            if (!bus.wasAudible) bus.engine.reset()
            bus.wasAudible = true
            // While active the counter holds at tail plus latency; after the last clip it drops by
            // each chunk, so the bus keeps running until its tail drains.
            bus.tailFramesRemaining = if (active) {
                bus.engine.tailFrames + bus.engine.latencyFrames
            } else {
                (bus.tailFramesRemaining - frames).coerceAtLeast(0L)
            }
            lastProcessedBusCount++
            val source = FloatArray(frames * outputChannels)
            // Clips on one track simply add; each clip's own envelope gives its shape.
            trackClips.forEach { clip -> mixClip(clip, branchStart, source, 1f) }
            padSynths[bus.id]?.let { pad ->
                if (branchStart >= 0L) {
                    pad.addStereo(branchStart, source)
                } else {
                    // Before timeline zero the pad renders from frame 0 and is placed
                    // after the leading silence of the chunk.
                    val pre = minOf(-branchStart, frames.toLong()).toInt()
                    if (pre < frames) {
                        val future = FloatArray((frames - pre) * outputChannels)
                        pad.addStereo(0L, future)
                        future.copyInto(source, pre * outputChannels)
                    }
                }
            }
            // A one-pole glide per frame: MIX_SLEW is about 0.99584, so after 240 frames about 37%
            // of a step in gain or routing remains, which avoids clicks on changes.
            for (frame in 0 until frames) {
                // Glide channel routing and gain towards their targets.
                bus.leftFromRight = bus.channelMode.leftFromRight +
                    (bus.leftFromRight - bus.channelMode.leftFromRight) * MIX_SLEW
                bus.rightFromRight = bus.channelMode.rightFromRight +
                    (bus.rightFromRight - bus.channelMode.rightFromRight) * MIX_SLEW
                val left = source[frame * 2]
                val right = source[frame * 2 + 1]
                bus.currentGain = bus.gain + MIX_SLEW * (bus.currentGain - bus.gain)
                // leftFromRight 0 keeps the left input, 1 takes the right input, and values in
                // between blend them; the right output uses rightFromRight the same way.
                source[frame * 2] =
                    ((1f - bus.leftFromRight) * left + bus.leftFromRight * right) * bus.currentGain
                source[frame * 2 + 1] =
                    (left * (1f - bus.rightFromRight) + right * bus.rightFromRight) * bus.currentGain
            }
            // Effects run after gain and channel routing and before panning.
            bus.engine.processInterleavedStereoInPlace(source)
            if (audible) {
                // Equal-power pan targets, approached with the same per-frame glide.
                val angle = (bus.effects.pan + 1f) * PI.toFloat() / 4f
                val targetLeft = cos(angle) * sqrt(2f)
                val targetRight = sin(angle) * sqrt(2f)
                var peak = 0f
                for (frame in 0 until frames) {
                    bus.leftGain = (bus.leftGain - targetLeft) * MIX_SLEW + targetLeft
                    bus.rightGain = MIX_SLEW * (bus.rightGain - targetRight) + targetRight
                    val pannedLeft = source[frame * 2] * bus.leftGain
                    val pannedRight = source[frame * 2 + 1] * bus.rightGain
                    // The track meter reads the panned signal that goes into the mix.
                    peak = max(peak, max(abs(pannedLeft), abs(pannedRight)))
                    output[frame * 2] += pannedLeft
                    output[frame * 2 + 1] += pannedRight
                }
                bus.peakDb = log10(peak.coerceAtLeast(0.000001f)) * 20f
            }
        }
        // Advances on priming calls too, which keeps the input side ahead of positionFrames.
        inputPositionFrames += frames
        masterEffects.processInterleavedStereoInPlace(output)
        // Master effects first, then the limiting processor, both working in place.
        master.processInterleaved(output)
        return output
    }

    @Synchronized
    fun seekToMillis(milliseconds: Long) {
        // Negative times count as 0 and the result is capped at totalFrames: 5000 ms becomes
        // 240000 frames.
        positionFrames = millisToFrames(milliseconds.coerceAtLeast(0L)).coerceAtMost(totalFrames)
        reprimeGraph()
    }

    /**
     * The read position jumps to the output position, and the next render primes again from there.
     */
    private fun reprimeGraph() {
        inputPositionFrames = positionFrames
        needsPrime = true
        buses.values.forEach { it.engine.reset() }
        // Drop any pending effect tails.
        buses.values.forEach { it.tailFramesRemaining = 0L }
        // Smoothed values snap to their targets, so no glide is heard after a seek.
        buses.values.forEach { bus ->
            bus.currentGain = bus.gain
            bus.leftFromRight = bus.channelMode.leftFromRight
            bus.rightFromRight = bus.channelMode.rightFromRight
            bus.leftGain = cos((bus.effects.pan + 1f) * PI.toFloat() / 4f) * sqrt(2f)
            bus.rightGain = sin((bus.effects.pan + 1f) * PI.toFloat() / 4f) * sqrt(2f)
        }
        master.reset()
        masterEffects.reset()
    }

    @Synchronized
    fun updateTrackEffects(trackId: String, settings: EffectSettings, enabled: Boolean) {
        // An unknown track id is ignored.
        val bus = buses[trackId] ?: return
        val oldLatency = bus.engine.latencyFrames
        val oldOctaveDirection = bus.effects.octaveDirection
        // The adjusted copy is stored and later read by the mixer for panning.
        bus.effects = settings.sanitizedForCurrentTrackProcessing()
        bus.effectsEnabled = enabled
        bus.engine.settings = effectiveSettings(bus.effects, enabled)

        val newLatency = bus.engine.latencyFrames
        // && binds tighter than ||, so an octave change alone triggers realignment only when
        // latency is non-zero. Output restarts from the current positionFrames after priming
        // again.
        if (newLatency != oldLatency || newLatency > 0 && bus.effects.octaveDirection != oldOctaveDirection) {
            // A latency change, or an octave change while latency is present,
            // requires the whole graph to be realigned.
            reprimeGraph()
        }
    }

    @Synchronized
    fun updateTrackMix(trackId: String, gain: Float, muted: Boolean, solo: Boolean) {
        // Only tracks already known are updated; an unknown id is not added and stays silent.
        if (audibility.containsKey(trackId)) audibility[trackId] = Audibility(muted, solo)
        val bus = buses[trackId] ?: return
        // The new gain is reached through the per-frame glide, not as a step.
        bus.gain = gain; bus.muted = muted; bus.solo = solo
    }

    @Synchronized
    fun updateTrackChannelMode(trackId: String, mode: TrackChannelMode) {
        // Routing glides to the new mode over the following frames.
        buses[trackId]?.channelMode = mode
    }

    @Synchronized
    fun updateAudioVideoOffsetMillis(offsetMillis: Long) {
        // Limited to ±1000 ms; no repriming happens, so the next chunk reads from the shifted
        // timeline position, and 20 ms shifts it by 960 frames.
        require(offsetMillis in -1_000L..1_000L)
        audioOffsetFrames = millisToFrames(offsetMillis)
    }

    @Synchronized
    fun updateMasterEffects(settings: EffectSettings, enabled: Boolean) {
        // Everything but the limiter is taken out of the master chain; disabled, the limiter goes too.
        masterEffects.settings = effectiveSettings(
            settings.copy(
                effectOrder = listOf(EffectType.LIMITER),
                disabledEffects = EffectSettings.audibleTrackEffects.filterNot { it == EffectType.LIMITER }.toSet(),
            ),
            enabled,
        )
    }

    /**
     * A track without an entry is silent. When any bus is soloed, an unmuted track that is not
     * soloed is silent as well.
     */
    private fun isAudible(trackId: String, anySolo: Boolean): Boolean =
        audibility[trackId]?.let { !it.muted && (!anySolo || it.solo) } ?: false

    @Synchronized
    override fun close() {
        // Repeated calls do nothing.
        if (closed) return
        closed = true
        clips.forEach { clip ->
            clip.tempo?.close()
            clip.input.close()
        }
        buses.values.forEach { it.engine.close() }
        master.close()
        masterEffects.close()
    }

    @Throws(IOException::class)
    private fun mixClip(clip: OpenClip, chunkStart: Long, output: FloatArray, clipGain: Float) {
        // The chunk covers [chunkStart, chunkEnd), and the clip covers the frames from
        // timelineStartFrame up to clipEnd.
        val chunkEnd = chunkStart + output.size / outputChannels
        val clipEnd = clip.timelineStartFrame + clip.clipFrames
        // Example: chunk 1000 to 1256 and a clip starting at 1100 with 100 frames give start 1100,
        // end 1200, output offset 100 and 100 frames.
        val start = maxOf(chunkStart, clip.timelineStartFrame)
        val end = min(chunkEnd, clipEnd)
        if (start >= end) return
        val outputOffset = (start - chunkStart).toInt()
        val frames = (end - start).toInt()
        // The clip-relative frame is shifted by the trim start to find the position in the WAV.
        val sourceFrame = clip.sourceStartFrame + start - clip.timelineStartFrame
        val bytesNeeded = frames * clip.bytesPerFrame
        if (clip.readBuffer.size < bytesNeeded) clip.readBuffer = ByteArray(bytesNeeded)
        // A tempo reader receives the clip-relative frame; at speed 1 the PCM is read directly
        // from the file into readBuffer.
        val source = clip.tempo?.read(start - clip.timelineStartFrame, frames)
            ?: clip.readBuffer.also { buffer ->
                clip.input.seek(HEADER_SIZE + sourceFrame * clip.bytesPerFrame)
                clip.input.readFully(buffer, 0, bytesNeeded)
            }
        for (frame in 0 until frames) {
            val absoluteFrame = start + frame
            val clipFrame = absoluteFrame - clip.timelineStartFrame
            // Envelope math works in whole milliseconds, truncated, so gain steps every 48 frames.
            val offsetMillis = framesToMillis(clipFrame)
            val clipDurationMillis = framesToMillis(clip.clipFrames)
            var envelope = ClipEnvelope.gainAt(
                positionMillis = offsetMillis,
                durationMillis = clipDurationMillis,
                fadeInMillis = framesToMillis(clip.fadeInFrames),
                fadeOutMillis = framesToMillis(clip.fadeOutFrames),
                fadeInCurve = clip.fadeInCurve,
                fadeOutCurve = clip.fadeOutCurve,
            )
            // Every crossfade covering this frame multiplies into the fade envelope.
            clip.crossfades.forEach { crossfade ->
                if (absoluteFrame in crossfade.startFrame until crossfade.endFrame) {
                    // Progress runs from 0 at startFrame towards 1 at endFrame: a 4800-frame
                    // crossfade at its midpoint gives 0.5. A zero-length range is guarded by the
                    // divisor 1.
                    val progress =
                        (absoluteFrame - crossfade.startFrame).toFloat() /
                            max(crossfade.endFrame - crossfade.startFrame, 1L)
                    envelope *= if (crossfade.fadeIn) {
                        ClipEnvelope.crossfadeIn(crossfade.curve, progress)
                    } else {
                        ClipEnvelope.crossfadeOut(crossfade.curve, progress)
                    }
                }
            }
            for (channel in 0 until outputChannels) {
                // A mono source feeds both output channels.
                val sourceChannel = if (clip.channels == 1) 0 else channel
                val sampleOffset = frame * clip.bytesPerFrame + sourceChannel * 2
                // Little-endian 16-bit sample; toShort restores the sign, and dividing by 32768
                // yields a value in [−1, 1).
                val sample =
                    ((source[sampleOffset].toInt() and 0xff) or (source[sampleOffset + 1].toInt() shl 8))
                        .toShort() / 32768f
                output[(outputOffset + frame) * outputChannels + channel] +=
                    sample * envelope * clipGain
            }
        }
    }

    private fun openClip(take: StudioTake, crossfades: List<CrossfadeEnvelope>): OpenClip {
        val file = File(take.activeAudioPath)
        // The handle is closed in finally unless it is returned inside OpenClip.
        val input = RandomAccessFile(file, "r")
        var ownershipTransferred = false
        try {
        val channels = input.validate()
        // Whole frames after the header.
        val totalFrames = (input.length() - HEADER_SIZE) / (channels * 2)
        val sourceStart = millisToFrames(take.trimStartMillis)
        val sourceFrames = millisToFrames(take.trimEndMillis - take.trimStartMillis)
        val clipFrames = millisToFrames(take.playbackDurationMillis)
        // The trimmed region must fit within the file, otherwise IllegalArgumentException.
        require(sourceStart + sourceFrames <= totalFrames) { "Take trim exceeds WAV duration" }
        // Clips at normal speed read the WAV directly; other speeds go through a tempo reader.
        val tempo =
            if (take.speed == 1.0f) null else {
                // The tempo reader works over the same handle, starting at the trimmed byte
                // position.
                SpeechTempoReader(
                    input = input,
                    startByte = HEADER_SIZE + sourceStart * channels * 2,
                    sourceFrames = sourceFrames,
                    speed = take.speed,
                    channels = channels,
                )
            }
        // From here the returned clip owns the handle, so finally leaves it open.
        ownershipTransferred = true
        return OpenClip(
            input = input,
            channels = channels,
            originalPath = take.audioPath,
            activePath = take.activeAudioPath,
            openedPath = take.activeAudioPath,
            sourceStartFrame = sourceStart,
            timelineStartFrame = millisToFrames(take.offsetMillis),
            clipFrames = clipFrames,
            sourceFrames = sourceFrames,
            speed = take.speed,
            tempo = tempo,
            trackId = take.trackId,
            fadeInFrames = millisToFrames(take.fadeInMillis),
            fadeOutFrames = millisToFrames(take.fadeOutMillis),
            fadeInCurve = take.fadeInCurve,
            fadeOutCurve = take.fadeOutCurve,
            crossfades = crossfades,
        )
        } finally {
            if (!ownershipTransferred) input.close()
        }
    }

    @Throws(IOException::class)
    private fun RandomAccessFile.validate(): Int {
        // Reads the fixed 44-byte header from the current position, which is 0 for a file that has
        // just been opened. The format code is at byte 20, channels at 22, sample rate at 24 and
        // bits per sample at 34.
        require(length() >= HEADER_SIZE) { "WAV header is missing" }
        val header = ByteArray(HEADER_SIZE)
        readFully(header)
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        require(String(header, 0, 4, Charsets.US_ASCII) == "RIFF") { "Not a RIFF WAV" }
        require(String(header, 8, 4, Charsets.US_ASCII) == "WAVE") { "Not a WAVE file" }
        require(buffer.getShort(20).toInt() == 1) { "Only PCM WAV is supported" }
        val channels = buffer.getShort(22).toInt()
        require(channels in 1..2) { "Only mono/stereo WAV is supported" }
        require(buffer.getInt(24) == SAMPLE_RATE) { "Only 48 kHz WAV is supported" }
        require(buffer.getShort(34).toInt() == 16) { "Only 16-bit WAV is supported" }
        // The data must hold whole frames, so the frame count in openClip divides evenly.
        require((length() - HEADER_SIZE) % (channels * 2) == 0L) { "WAV PCM frame is incomplete" }
        return channels
    }

    private fun StudioCrossfade.toEnvelope(
        take: StudioTake,
        other: StudioTake?,
    ): CrossfadeEnvelope? {
        other ?: return null
        // Same ordering rule as for pad crossfades: the later clip fades in, and equal offsets go
        // to the greater id.
        val fadeIn =
            take.offsetMillis > other.offsetMillis ||
                take.offsetMillis == other.offsetMillis && take.id > other.id
        return CrossfadeEnvelope(millisToFrames(startMillis), millisToFrames(endMillis), fadeIn, curve)
    }

    private companion object {
        const val SAMPLE_RATE = 48000
        const val HEADER_SIZE = 44

        /**
         * The factor applied per frame is about 0.99584.
         */
        val MIX_SLEW = exp(-1f / 240f)          // 240-frame ≈ 5 ms time constant

        /**
         * Integer division truncates: 1 ms is 48 frames.
         */
        fun millisToFrames(milliseconds: Long): Long = milliseconds * SAMPLE_RATE / 1000L

        /**
         * Truncates: 47 frames give 0 ms and 48 give 1 ms.
         */
        fun framesToMillis(frames: Long): Long = frames * 1000L / SAMPLE_RATE

        /**
         * When disabled, the settings are kept but every effect type is marked disabled.
         */
        fun effectiveSettings(settings: EffectSettings, enabled: Boolean): EffectSettings =
            if (enabled) settings else settings.copy(disabledEffects = EffectType.entries.toSet())
    }
}
