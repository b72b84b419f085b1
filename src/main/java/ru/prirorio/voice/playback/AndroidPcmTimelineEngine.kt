/*
 * Plays a mixed stereo timeline through a streaming AudioTrack and keeps every mixer render and
 * track write on one worker thread. Control calls such as load, play, pause, stop, seek and device
 * choice are wrapped as FutureTasks, queued, and awaited by the caller. Effect, mix, channel and
 * offset changes instead go into concurrent maps or atomic references, which the worker drains
 * between blocks. While PLAYING, the worker alternates queued commands with rendering 1024-frame
 * blocks, mixing in the metronome and writing without blocking. Position comes from the playback
 * head measured against anchors taken at play or seek.
 */
package ru.prirorio.voice.playback

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTake
import ru.prirorio.voice.project.TrackChannelMode

class AndroidPcmTimelineEngine : Closeable {

    /**
     * EMPTY holds until the first load, and loadInternal sets STOPPED. Only runMixer's catch sets
     * FAILED, and only another load leaves it. The close task sets RELEASED.
     */
    private enum class State {
        EMPTY,
        STOPPED,
        PLAYING,
        PAUSED,
        FAILED,
        RELEASED,
    }

    private data class MixUpdate(val gain: Float, val muted: Boolean, val solo: Boolean)

    /**
     * Holds the FutureTasks from onWorker and the close runnable. Only the worker takes from it,
     * in runMixer and in pumpOutput's short wait.
     */
    private val commands = LinkedBlockingQueue<Runnable>()
    /**
     * Makes the closed check and the enqueue in onWorker atomic with close() setting the flag. No
     * command can then be queued behind the release task and left waiting forever.
     */
    private val commandGate = Any()
    private val closed = AtomicBoolean(false)
    /**
     * Keeps only the latest unapplied value per track id. A newer call replaces an older one
     * before the worker reads it.
     */
    private val effectUpdates = ConcurrentHashMap<String, Pair<EffectSettings, Boolean>>()
    private val mixUpdates = ConcurrentHashMap<String, MixUpdate>()
    private val channelUpdates = ConcurrentHashMap<String, TrackChannelMode>()
    private val masterEffectUpdate = AtomicReference<Pair<EffectSettings, Boolean>?>(null)
    private val audioVideoOffsetUpdate = AtomicReference<Long?>(null)

    /**
     * The worker thread owns the fields up to endPaddingFrames, and only the worker changes them.
     */
    private var mixer: TimelinePcmMixer? = null
    @Volatile private var output: AudioTrack? = null
    private var pending: PcmWriteCursor? = null
    private var preferredDevice: AudioDeviceInfo? = null
    /**
     * Timeline frame of the next block to render. It counts frames handed to the track, including
     * trailing silence, not frames already heard.
     */
    private var renderedFrames = 0L
    /**
     * Silence budget equal to the track's buffer capacity. It is written after the content so the
     * last real frames are pushed out before the head reaches durationFrames.
     */
    private var endPaddingFrames = 0

    @Volatile private var running = true
    @Volatile private var state = State.EMPTY
    @Volatile private var durationFrames = 0L
    @Volatile private var pausedFrames = 0L
    @Volatile private var sessionStartFrames = 0L
    /**
     * Together with headAnchor, this pins one timeline frame to one playback head reading. The
     * position is then timelineAnchor plus how far the head has moved since.
     */
    @Volatile private var timelineAnchor = 0L
    @Volatile private var headAnchor = 0L
    @Volatile var errorMessage: String? = null
        private set
    @Volatile var isRecordingMonitor = false
        private set
    @Volatile private var metronome = MetronomeSettings()
    @Volatile var meters = PcmMeterSnapshot()
        private set

    /**
     * Selects the track whose compressor gain reduction pumpOutput copies into meters. Null
     * reports 0.
     */
    @Volatile var meteredTrackId: String? = null

    /**
     * Starts as soon as the engine is constructed. It is the only thread that renders the mixer or
     * writes to the track.
     */
    private val worker = Thread(::runMixer, "magic-voice-pcm-mixer").apply { start() }

    val isPlaying: Boolean get() = state == State.PLAYING
    val hasFailed: Boolean get() = state == State.FAILED
    val durationMillis: Long get() = framesToMillis(durationFrames)
    val positionMillis: Long get() = framesToMillis(currentPositionFrames())

    /**
     * Any exception from the track, such as after release, reads as 0 underruns.
     */
    val underrunCount: Int
        get() = runCatching { output?.underrunCount ?: 0 }.getOrDefault(0)

    val routedOutputDevice: AudioDeviceInfo?
        get() = runCatching { output?.routedDevice }.getOrNull()

    fun load(project: StudioProject) {
        onWorker { loadInternal(TimelinePcmMixer(project), false) }
    }

    fun load(takes: List<StudioTake>) {
        onWorker { loadInternal(TimelinePcmMixer(takes), false) }
    }

    /**
     * Ownership of the prepared mixer passes to the engine. If queuing or loading throws, the
     * mixer is closed here before the error is rethrown.
     */
    fun loadPrepared(prepared: TimelinePcmMixer) {
        try {
            onWorker { loadInternal(prepared, false) }
        } catch (t: Throwable) {
            prepared.close()
            throw t
        }
    }

    /**
     * A project with no takes gives a null mixer, so the monitor streams only silence plus the
     * metronome.
     */
    fun loadRecordingMonitor(project: StudioProject) {
        onWorker {
            loadInternal(
                newMixer = project.takeIf { it.takes.isNotEmpty() }?.let { TimelinePcmMixer(it) },
                recordingMonitor = true,
            )
        }
    }

    fun loadPreparedRecordingMonitor(prepared: TimelinePcmMixer?) {
        try {
            onWorker { loadInternal(prepared, true) }
        } catch (t: Throwable) {
            prepared?.close()
            throw t
        }
    }

    fun setMetronome(settings: MetronomeSettings) {
        metronome = settings
    }

    fun play() = onWorker {
        val track = output ?: return@onWorker
        if (state == State.FAILED) {
            throw IllegalStateException(errorMessage ?: "Аудиоустройство недоступно")
        }
        if (state == State.PLAYING) return@onWorker
        // Playback that already reached the end starts over from the beginning.
        val restart = !isRecordingMonitor && pausedFrames >= durationFrames
        if (restart) {
            track.pause()
            track.flush()
            seekInternal(0)
        }
        // Resuming from PAUSED keeps the earlier session start, which is the point that stop()
        // returns to.
        if (state == State.STOPPED || restart) {
            sessionStartFrames = pausedFrames
        }
        timelineAnchor = pausedFrames
        // The head does not move while paused, so a fresh reading is taken. The stall timer is
        // reset so the paused time does not count toward the three-second limit.
        headAnchor = playbackHeadFrames(track)
        lastProgressAt = SystemClock.elapsedRealtime()
        lastHead = headAnchor
        track.play()
        state = State.PLAYING
    }

    fun pause() = onWorker {
        if (state != State.PLAYING) return@onWorker
        output?.pause()
        // The position is read before the state changes, because currentPositionFrames returns
        // pausedFrames whenever the state is not PLAYING.
        pausedFrames = currentPositionFrames()
        state = State.PAUSED
    }

    fun stop() = onWorker {
        // Stop returns to the session start, not to zero; a failed output stays failed until a new load.
        if (state == State.EMPTY || state == State.RELEASED || state == State.FAILED) return@onWorker
        output?.pause()
        output?.flush()
        state = State.STOPPED
        seekInternal(sessionStartFrames)
    }

    /**
     * The flush drops audio already queued at the old position. The state is left as it was, so a
     * paused engine stays paused at the new point.
     */
    fun seekToMillis(milliseconds: Long) = onWorker {
        val wasPlaying = state == State.PLAYING
        output?.pause()
        output?.flush()
        seekInternal(millisToFrames(milliseconds))
        if (wasPlaying) output?.play()
    }

    /**
     * The update methods do not go through the worker queue and return at once. runMixer only
     * calls applyUpdates while PLAYING, so changes made while paused wait until playback resumes.
     */
    fun updateTrackEffects(trackId: String, settings: EffectSettings, enabled: Boolean) {
        if (!closed.get()) effectUpdates[trackId] = settings to enabled
    }

    fun updateTrackMix(trackId: String, gain: Float, muted: Boolean, solo: Boolean) {
        if (!closed.get()) mixUpdates[trackId] = MixUpdate(gain, muted, solo)
    }

    fun updateMasterEffects(settings: EffectSettings, enabled: Boolean) {
        if (!closed.get()) masterEffectUpdate.set(settings to enabled)
    }

    fun updateTrackChannelMode(trackId: String, mode: TrackChannelMode) {
        if (!closed.get()) channelUpdates[trackId] = mode
    }

    fun updateAudioVideoOffsetMillis(offsetMillis: Long) {
        if (!closed.get()) audioVideoOffsetUpdate.set(offsetMillis)
    }

    /**
     * The device is remembered so each AudioTrack created by a later load is routed the same way.
     * A refusal only sets errorMessage; it does not fail the engine.
     */
    fun setPreferredDevice(device: AudioDeviceInfo?) = onWorker {
        preferredDevice = device
        if (output?.setPreferredDevice(device) == false) {
            errorMessage = "Не удалось выбрать выход. Используется доступное аудиоустройство."
        }
    }

    /**
     * close() does not wait for the release. The release task runs after any commands already
     * queued, and setting running to false ends runMixer's loop.
     */
    override fun close() {
        synchronized(commandGate) {
            if (!closed.compareAndSet(false, true)) return
            commands.offer(Runnable {
                state = State.RELEASED
                running = false
                releaseOutput()
                mixer?.close()
                mixer = null
                effectUpdates.clear()
                mixUpdates.clear()
                channelUpdates.clear()
                masterEffectUpdate.set(null)
                audioVideoOffsetUpdate.set(null)
            })
        }
    }

    /**
     * The new track is built first, so a failure leaves the current mixer and output untouched and
     * closes only the new mixer. Pending master, offset and channel updates are dropped, but
     * per-track effect and mix updates stay queued.
     */
    private fun loadInternal(newMixer: TimelinePcmMixer?, recordingMonitor: Boolean = false) {
        val nextOutput = try {
            createAudioTrack()
        } catch (t: Throwable) {
            newMixer?.close()
            throw t
        }
        masterEffectUpdate.set(null)
        audioVideoOffsetUpdate.set(null)
        channelUpdates.clear()
        releaseOutput()
        mixer?.close()
        mixer = newMixer
        output = nextOutput
        nextOutput.setPreferredDevice(preferredDevice)
        pending = null
        isRecordingMonitor = recordingMonitor
        renderedFrames = 0
        endPaddingFrames = nextOutput.bufferCapacityInFrames
        pausedFrames = 0
        sessionStartFrames = 0L
        timelineAnchor = 0L
        headAnchor = playbackHeadFrames(nextOutput)
        durationFrames = newMixer?.contentFrames ?: 0L
        meters = PcmMeterSnapshot()
        errorMessage = null
        state = State.STOPPED
    }

    private fun seekInternal(frames: Long) {
        // The monitor has no end, so only negative targets are clamped there. For playback, a seek
        // to 5000 ms on a 48000-frame timeline gives 240000 frames, which is clamped to 48000.
        val target = if (isRecordingMonitor) frames.coerceAtLeast(0L) else frames.coerceIn(0L, durationFrames)
        pending = null
        renderedFrames = target
        // The padding budget is refilled because the flush discarded any silence already buffered.
        endPaddingFrames = output?.bufferCapacityInFrames ?: 0
        pausedFrames = target
        timelineAnchor = target
        mixer?.seekToMillis(framesToMillis(target))
        headAnchor = output?.let(::playbackHeadFrames) ?: 0L
        lastHead = headAnchor
        lastProgressAt = SystemClock.elapsedRealtime()
    }

    /**
     * For example, with timelineAnchor 96000, headAnchor 4294967000 and a head that has wrapped to
     * 200, the masked difference is 496, giving 96496. Playback positions are capped at
     * durationFrames; monitor positions are not.
     */
    private fun currentPositionFrames(): Long {
        if (state != State.PLAYING) return pausedFrames
        val track = output ?: return pausedFrames
        return runCatching { playbackHeadFrames(track) }
            .map { head ->
                val rendered = timelineAnchor + ((head - headAnchor) and UINT_MASK)
                if (isRecordingMonitor) rendered else rendered.coerceAtMost(durationFrames)
            }
            .getOrElse { pausedFrames }
    }

    /**
     * While PLAYING, poll never blocks, so the loop runs a command or one render-and-write step.
     * In other states, take() sleeps until a command arrives.
     */
    private fun runMixer() {
        runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) }
        while (running) {
            try {
                val task = if (state == State.PLAYING) {
                    commands.poll()
                } else {
                    commands.take()
                }
                if (task != null) task.run() else {
                    applyUpdates()
                    pumpOutput()
                }
            } catch (_: InterruptedException) {
                // An interrupted wait is retried while the engine is still running.
            } catch (t: Throwable) {
                // The position is captured before the state changes, while currentPositionFrames
                // can still read the live head.
                pausedFrames = currentPositionFrames()
                state = State.FAILED
                errorMessage = "Воспроизведение остановлено: ${(t.message ?: "ошибка аудиоустройства")}"
                runCatching { output?.pause() }
                runCatching { output?.flush() }
                pending = null
            }
            if (!running) break
        }
    }

    /**
     * Time of the last head movement or accepted write, and the last head value seen. pumpOutput's
     * stall check uses both.
     */
    private var lastProgressAt = 0L
    private var lastHead = 0L

    /**
     * remove(key, value) clears an entry only if it still holds the value being applied. A value
     * replaced by another thread meanwhile stays for the next pass. Duration is refreshed
     * afterwards from the mixer's contentFrames.
     */
    private fun applyUpdates() {
        audioVideoOffsetUpdate.getAndSet(null)?.let { mixer?.updateAudioVideoOffsetMillis(it) }
        channelUpdates.forEach { (trackId, mode) ->
            if (channelUpdates.remove(trackId, mode)) mixer?.updateTrackChannelMode(trackId, mode)
        }
        masterEffectUpdate.getAndSet(null)?.let { mixer?.updateMasterEffects(it.first, it.second) }
        effectUpdates.forEach { (trackId, value) ->
            if (effectUpdates.remove(trackId, value)) mixer?.updateTrackEffects(trackId, value.first, value.second)
        }
        mixUpdates.forEach { (trackId, value) ->
            if (mixUpdates.remove(trackId, value)) mixer?.updateTrackMix(trackId, value.gain, value.muted, value.solo)
        }
        mixer?.let { durationFrames = it.contentFrames }
    }

    private fun pumpOutput() {
        val source = mixer
        val track = output ?: return
        if (pending == null) {
            // For example, with durationFrames 50000 and renderedFrames 49664, 336 frames are
            // requested; at or past the end, 0 are requested.
            val requestedFrames = when {
                isRecordingMonitor -> BLOCK_FRAMES
                else -> (durationFrames - renderedFrames).coerceAtLeast(0L).coerceAtMost(BLOCK_FRAMES.toLong()).toInt()
            }
            val block = if (requestedFrames > 0 && source != null) source.renderStereoFrames(requestedFrames) else null
            val rendered = block ?: ShortArray(0)
            val samples = when {
                rendered.isNotEmpty() -> rendered
                isRecordingMonitor -> ShortArray(BLOCK_FRAMES * 2)
                // With a buffer capacity of 3072 frames, up to three 1024-frame silence blocks
                // follow the content. They are only written while the audible position is still
                // short of durationFrames.
                endPaddingFrames > 0 && currentPositionFrames() < durationFrames -> {
                    val paddingFrames = minOf(BLOCK_FRAMES, endPaddingFrames)
                    endPaddingFrames -= paddingFrames
                    ShortArray(paddingFrames * 2)
                }
                else -> ShortArray(0)
            }
            if (samples.isNotEmpty()) {
                // The metronome is mixed into content and monitor blocks but not into end padding.
                // It uses renderedFrames before the increment as the block's start.
                if (rendered.isNotEmpty() || isRecordingMonitor) {
                    PcmMetronome.mix(samples, renderedFrames, metronome)
                }
                val writtenFrames = samples.size / 2
                renderedFrames += writtenFrames.toLong()
                pending = PcmWriteCursor(samples, 2)
            }
            meters = source?.let {
                val trackId = meteredTrackId
                PcmMeterSnapshot(
                    it.outputPeakDb,
                    it.masterGainReductionDb,
                    trackId?.let(it::compressorGainReductionDb) ?: 0f,
                    it.masterCompressorGainReductionDb,
                    it.trackPeakDb,
                )
            } ?: PcmMeterSnapshot()
        }

        val cursor = pending
        if (cursor != null) {
            // A non-blocking write may accept only part of the block. The cursor keeps the rest
            // for the next pass.
            val written = track.write(cursor.samples, cursor.offset, cursor.remaining, AudioTrack.WRITE_NON_BLOCKING)
            cursor.accept(written)
            if (written > 0) lastProgressAt = SystemClock.elapsedRealtime()
            if (cursor.finished) pending = null
        } else if (!isRecordingMonitor && currentPositionFrames() >= durationFrames) {
            pausedFrames = durationFrames
            state = State.PAUSED
            track.pause()
            return
        }

        val head = playbackHeadFrames(track)
        if (head != lastHead) {
            lastHead = head
            lastProgressAt = SystemClock.elapsedRealtime()
        }
        val stalledMillis = SystemClock.elapsedRealtime() - lastProgressAt
        // Three seconds without head movement or an accepted write throws here. runMixer catches
        // the error and moves the engine to FAILED.
        if (stalledMillis >= 3_000L) {
            throw IllegalStateException("Аудиоустройство перестало принимать звук")
        }
        // Waiting up to 2 ms when the track is full or nothing was pending keeps the loop from
        // spinning, while still serving commands.
        if (cursor == null || pending != null) {
            val task = commands.poll(2, TimeUnit.MILLISECONDS)
            task?.run()
        }
    }

    /**
     * On the worker itself the action runs inline, so commands can call other commands without
     * deadlocking. Other callers block until the action finishes, and the original cause is
     * rethrown.
     */
    private fun <T> onWorker(action: () -> T): T {
        if (Thread.currentThread() === worker) return action()
        val future = FutureTask(action)
        synchronized(commandGate) {
            check(!closed.get()) { "Timeline engine is closed" }
            commands.add(future)
        }
        return try {
            future.get()
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        }
    }

    /**
     * output is cleared before release so that getters on other threads stop reaching this track.
     */
    private fun releaseOutput() {
        val track = output
        output = null
        runCatching { track?.pause() }
        runCatching { track?.flush() }
        track?.release()
    }

    /**
     * The buffer holds at least three blocks: 1024 frames × 3 × 2 channels × 2 bytes = 12288
     * bytes, or the platform minimum if that is larger.
     */
    private fun createAudioTrack(): AudioTrack {
        val channels = AudioFormat.CHANNEL_OUT_FRONT_LEFT or AudioFormat.CHANNEL_OUT_FRONT_RIGHT
        val minimumBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE, channels, AudioFormat.ENCODING_PCM_16BIT)
        check(minimumBytes > 0) { "AudioTrack buffer is unavailable: $minimumBytes" }
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(channels)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(minimumBytes, BLOCK_FRAMES * 3 * 2 * 2))
            .build()
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            throw IllegalStateException("AudioTrack did not initialize")
        }
        return track
    }

    /**
     * playbackHeadPosition is a 32-bit counter that can go negative as an Int. Masking treats it
     * as unsigned, in the range 0 to 4294967295.
     */
    private fun playbackHeadFrames(track: AudioTrack): Long =
        track.playbackHeadPosition.toLong() and UINT_MASK

    private companion object {
        const val SAMPLE_RATE = 48000
        const val BLOCK_FRAMES = 1024

        /**
         * For example, 1500 ms gives 72000 frames. Going the other way, 1000 frames truncate to 20
         * ms. Negative inputs become 0 in both directions.
         */
        fun millisToFrames(milliseconds: Long): Long =
            milliseconds.coerceAtLeast(0L) * SAMPLE_RATE / 1_000L

        fun framesToMillis(frames: Long): Long =
            frames.coerceAtLeast(0L) * 1_000L / SAMPLE_RATE

        const val UINT_MASK = 0xFFFF_FFFFL
    }
}
