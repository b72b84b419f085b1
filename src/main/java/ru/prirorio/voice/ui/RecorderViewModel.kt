/*
 * Owns the studio session as an Android ViewModel and publishes a single immutable RecorderUiState
 * that the screen reads. Each user action is a method that either copies a value into uiState or
 * runs a session change through edit(). After a successful edit, refresh() rebuilds every field
 * that comes from the session. Slow work runs in viewModelScope coroutines: opening the session,
 * starting a recording, denoising, pad analysis, import, exports, and the social-master and
 * finalization renders. Each such coroutine is held in a Job field, so a newer request or a cancel
 * method can stop it. One timeline engine serves take playback, timeline preview, the recording
 * monitor, the metronome preview and social-master playback, so each of these loads the engine
 * itself before it plays.
 */
package ru.prirorio.voice.ui

import android.app.Application
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.util.Size
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.prirorio.voice.AppSettings
import ru.prirorio.voice.BuildConfig
import ru.prirorio.voice.analytics.UsageName
import ru.prirorio.voice.analytics.UsageReporter
import ru.prirorio.voice.capture.AndroidRawAudioRecorder
import ru.prirorio.voice.capture.AudioRouteOption
import ru.prirorio.voice.capture.CaptureChannelMode
import ru.prirorio.voice.capture.CaptureSourcePolicy
import ru.prirorio.voice.capture.OverdubCorrectionRoutePolicy
import ru.prirorio.voice.capture.RecorderState
import ru.prirorio.voice.capture.RecordingController
import ru.prirorio.voice.capture.RecordingInputDevice
import ru.prirorio.voice.capture.RecordingInputPolicy
import ru.prirorio.voice.capture.RecordingStartPolicy
import ru.prirorio.voice.diagnostics.DiagnosticEvent
import ru.prirorio.voice.diagnostics.DiagnosticReporter
import ru.prirorio.voice.denoise.WavDenoiser
import ru.prirorio.voice.effects.BuiltInEffectPresets
import ru.prirorio.voice.effects.EffectPresetLibrary
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.export.ExportAudioCache
import ru.prirorio.voice.export.ExportFinalizationSettings
import ru.prirorio.voice.export.ExportSourceProfile
import ru.prirorio.voice.export.FinalExportProgress
import ru.prirorio.voice.export.FinalizationAudioRenderer
import ru.prirorio.voice.export.GalleryVideoPublisher
import ru.prirorio.voice.export.ProjectCompositionFactory
import ru.prirorio.voice.export.ProjectExportSelection
import ru.prirorio.voice.export.ProjectVideoCompositor
import ru.prirorio.voice.export.SocialMasterAudioSnapshot
import ru.prirorio.voice.export.FinalizationAudioRenderResult
import ru.prirorio.voice.export.FinalizationSnapshot
import ru.prirorio.voice.export.VideoExportJob
import ru.prirorio.voice.media.LocalMediaImporter
import ru.prirorio.voice.pad.ChordAnchor
import ru.prirorio.voice.pad.ChordQuality
import ru.prirorio.voice.pad.PadAnalysisPlacement
import ru.prirorio.voice.pad.PadChord
import ru.prirorio.voice.pad.PadCommand
import ru.prirorio.voice.pad.ProjectTempo
import ru.prirorio.voice.playback.AndroidPcmTimelineEngine
import ru.prirorio.voice.playback.MetronomeSettings
import ru.prirorio.voice.playback.PlaybackRequest
import ru.prirorio.voice.playback.PlaybackSessionOrigin
import ru.prirorio.voice.playback.ProjectPreviewEngine
import ru.prirorio.voice.playback.RecordingMonitorStartup
import ru.prirorio.voice.playback.TimelinePcmMixer
import ru.prirorio.voice.playback.TimelinePreviewProject
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.FadeCurve
import ru.prirorio.voice.project.FadeEdge
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.ImportPlacement
import ru.prirorio.voice.project.MosaicPresetRepository
import ru.prirorio.voice.project.ProjectStorageCleaner
import ru.prirorio.voice.project.RecordingTarget
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioSession
import ru.prirorio.voice.project.StudioTake
import ru.prirorio.voice.project.StudioTrack
import ru.prirorio.voice.project.TrackChannelMode
import ru.prirorio.voice.project.TrackKind
import ru.prirorio.voice.project.VideoLayerTransform
import ru.prirorio.voice.project.VideoMosaic
import ru.prirorio.voice.project.VideoOptions
import ru.prirorio.voice.project.VisualAdjustments
import kotlin.jvm.internal.Ref

/**
 * Holds the studio session and everything the screen shows. The session is opened off the main
 * thread; until then uiState has no projects, and until a project is chosen its projectId stays
 * blank, so MainActivity keeps the project picker up.
 */
class RecorderViewModel(application: Application) : AndroidViewModel(application) {
    private val files = application.filesDir
    private val repository = FileProjectRepository(File(files, "projects"))
    /**
     * Chosen once, from whether the device reports support for the unprocessed audio source.
     * toBoolean turns a missing property, or any text other than "true", into false.
     */
    private val captureMode = CaptureSourcePolicy.select(
        application.getSystemService(AudioManager::class.java)
            .getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED).toBoolean(),
    )
    private val usage = UsageReporter.get(application)
    private val effectPresets = EffectPresetLibrary(File(files, "effect-presets.properties"))
    private val mosaicPresets = MosaicPresetRepository(File(files, "mosaic-presets.properties"))
    /**
     * Assigned only inside init's IO block. Any method that reads session must run after that
     * block has finished.
     */
    private lateinit var session: StudioSession
    /**
     * Stays false until a project is created or selected, and is reset when the current project is
     * deleted. While it is false, refresh() publishes a blank projectId.
     */
    private var projectChosen = false
    /**
     * While true, effect edits go to the master instead of a track, and uiState.effects shows the
     * master's settings.
     */
    private var masterProcessingSelected = false
    private var importUris: List<Uri> = emptyList()
    private var importJob: Job? = null
    private var exportJob: Job? = null
    private var renderJob: Job? = null
    private var videoJob: VideoExportJob? = null
    private var padJob: Job? = null
    private var recordingJob: Job? = null
    /**
     * Set by prepareRecording. stopRecording, completeVideoRecording and cancelPreparedRecording
     * each take it and clear it, so one target yields at most one take.
     */
    private var recordingTarget: RecordingTarget? = null
    private var recordingStartMillis = 0L
    /**
     * When true, startRecording places the take after the last clip. Otherwise it places the take
     * at the playhead.
     */
    private var placeRecordingAtEnd = true
    private val audioManager = application.getSystemService(AudioManager::class.java)
    private val appSettings = AppSettings(application)
    /**
     * Starts as the key for the system's default output. selectAudioOutput replaces it, so each
     * output route stores its own overdub correction.
     */
    private var overdubRouteKey = OverdubCorrectionRoutePolicy.preferenceKey(null, null, null)

    /**
     * Compose state, so every assignment recomposes the screen. All writes go through copy, which
     * keeps the fields not named in a write unchanged.
     */
    var uiState by mutableStateOf(
        RecorderUiState(
            captureModeLabel = captureMode.label,
            phase = RecorderPhase.IDLE,
            durationMillis = 0L,
            completedFileName = null,
            errorMessage = null,
            hasMicrophonePermission = false,
            diagnosticsEnabled = appSettings.diagnosticsEnabled,
            usageStatsEnabled = appSettings.usageStatsEnabled,
            keepScreenOn = appSettings.keepScreenOn,
            themeMode = appSettings.themeMode,
        ),
    )
        internal set

    internal val recordingsDirectory = File(files, "recordings")
    /**
     * Seven days. refresh() uses it to show how many days each trashed project has left.
     */
    internal val trashRetentionMillis = 7 * DAY_MILLIS
    /**
     * Cache files and the recordings and imports folders may be cleaned. The exports folder is
     * listed as protected.
     */
    internal val storageCleaner = ProjectStorageCleaner(
        repository,
        cacheRoots = listOf(application.cacheDir),
        mediaRoots = listOf(recordingsDirectory, File(files, "imports")),
        protectedRoots = listOf(File(files, "exports")),
    )
    internal val diagnostics = DiagnosticReporter.get(application)
    internal val rawAudioRecorder = AndroidRawAudioRecorder(application)
    /**
     * Timed with elapsedRealtime, which keeps counting through changes to the wall clock.
     */
    val controller = RecordingController(captureMode, recordingsDirectory, rawAudioRecorder, SystemClock::elapsedRealtime)
    val timelineEngine = AndroidPcmTimelineEngine()
    val finalizationAudioRenderer = FinalizationAudioRenderer()
    var exportSourceProfile: ExportSourceProfile? = null
    val exportAudioCache = ExportAudioCache()
    val galleryVideoPublisher = GalleryVideoPublisher(application)
    /**
     * Increased by each pad analysis. A finishing analysis clears padBusy only when this still
     * equals its own number.
     */
    var padGeneration = 0L
    val padBusy: Boolean get() = uiState.padBusy
    var padProgress = 0
    var pendingPreviewRefreshJob: Job? = null

    init {
        viewModelScope.launch {
            runCatching {
                // Opening the session, expiring the trash and recovering interrupted recordings
                // all run on the IO dispatcher. The refresh and message updates after it run back
                // in viewModelScope.
                val recovery = withContext(Dispatchers.IO) {
                    session = StudioSession(repository)
                    expireTrash(this@RecorderViewModel)
                    // onEach returns the list, so recovery holds every recovered take. Each one is
                    // added to the session with no video file.
                    recoverInterruptedRecordings(this@RecorderViewModel).recovered.onEach { take ->
                        session.addTake(take.wavFile, null, take.durationMillis)
                    }
                }
                refresh()
                if (recovery.isNotEmpty()) {
                    uiState = uiState.copy(recoveryMessage = "Восстановлено прерванных записей: ${recovery.size}")
                }
            }.onFailure { reportError(it.message ?: "Не удалось открыть проекты") }
        }
    }

    /** Rebuilds the session part of uiState; transient fields (meters, export, messages) stay. */
    private fun refresh() {
        val project = session.currentProject
        val mapped = StudioUiMapper.map(
            controller.state,
            project,
            uiState.hasMicrophonePermission,
            timelineEngine.isPlaying,
            session.selectedTakeId,
            session.projects,
        )
        // Read once, so every trash entry is measured against the same moment.
        val now = System.currentTimeMillis()
        // A project with no tempo gives the metronome fields the defaults of ProjectTempo.
        // projectTempo still publishes the nullable value.
        val tempo = project.tempo ?: ProjectTempo()
        uiState = uiState.copy(
            projectName = mapped.projectName,
            takeCount = mapped.takeCount,
            selectedTake = mapped.selectedTake,
            takes = mapped.takes,
            tracks = mapped.tracks,
            projects = mapped.projects,
            projectId = if (projectChosen) project.id else "",
            projectTempo = project.tempo,
            metronomeBpm = tempo.bpm,
            metronomeNumerator = tempo.numerator,
            metronomeDenominator = tempo.denominator,
            metronomeAccents = tempo.accents,
            effects = if (masterProcessingSelected) project.master.effects
                else project.tracks.firstOrNull { it.id == uiState.selectedTrackId }?.let(::processingEffects) ?: mapped.effects,
            canUndo = session.canUndo,
            canRedo = session.canRedo,
            mosaic = project.mosaic,
            masterEffects = project.master.effects,
            masterSocialLoudnessEnabled = project.master.socialLoudnessEnabled,
            audioVideoOffsetMillis = project.audioVideoOffsetMillis,
            videoOptions = project.videoOptions,
            exportFinalization = project.exportFinalization,
            savedPresets = effectPresets.presets,
            mosaicPresets = mosaicPresets.presets,
            trashProjects = session.getTrashProjects().map { trashed ->
                val left = trashed.deletedAtEpochMillis + trashRetentionMillis - now
                // Days left are rounded up and never drop below 0. If 36 hours are left,
                // (129,600,000 + 86,399,999) / 86,400,000 gives 2. If 1 hour is left, it gives 1.
                // If the time is already past, it gives 0.
                TrashProjectUi(
                    trashed.project.id,
                    trashed.project.name,
                    trashed.project.sources.size,
                    trashed.deletedAtEpochMillis,
                    ((left + DAY_MILLIS - 1) / DAY_MILLIS).toInt().coerceAtLeast(0),
                )
            },
        )
        // A take's monitor keeps the clicks it started with.
        if (!uiState.isCaptureStarting && uiState.phase != RecorderPhase.RECORDING) timelineEngine.setMetronome(metronomeSettings())
        usage.snapshot(project)
    }

    /** Runs a session edit; a failure becomes the screen's error message instead of a crash. */
    private fun edit(block: () -> Unit) {
        // Runs on the caller's thread. refresh() runs only after success, so a failed edit leaves
        // the session fields in uiState as they were.
        runCatching(block)
            .onSuccess { refresh() }
            .onFailure { reportError(it.message ?: "Не удалось изменить проект") }
    }

    private fun reloadTimeline() {
        if (timelineEngine.isPlaying) timelineEngine.stop()
        // Stops before loading. A project with no takes loads nothing into the engine.
        session.currentProject.takeIf { it.takes.isNotEmpty() }?.let(timelineEngine::load)
    }

    // Projects, trash, storage

    fun createProject(name: String) = edit {
        session.createProject(name)
        projectChosen = true
        diagnostics.report(DiagnosticEvent.PROJECT_CREATE)
    }

    fun selectProject(projectId: String) = edit {
        // Playback stops before the switch, so audio from the old project does not keep playing.
        timelineEngine.stop()
        session.selectProject(projectId)
        projectChosen = true
    }

    fun renameProject(projectId: String, name: String) = edit { session.renameProject(projectId, name) }

    fun deleteProject(projectId: String) = edit {
        // Read before the deletion, because deleting changes which project is current.
        val wasCurrent = session.currentProject.id == projectId
        session.deleteProject(projectId)
        if (wasCurrent) projectChosen = false
        usage.record(UsageName.PROJECT_DELETE)
    }

    fun restoreProject(projectId: String) = edit { session.restoreProject(projectId) }

    fun permanentlyDeleteTrashedProject(projectId: String) = edit { session.permanentlyDeleteTrashedProject(projectId) }

    /**
     * The cleaning flag goes up at once. The message is set whether the cleanup succeeds or fails,
     * and refresh runs in both cases.
     */
    fun freeStorage() {
        uiState = uiState.copy(isCleaningStorage = true, storageCleanupMessage = null)
        viewModelScope.launch {
            val message = runCatching {
                val result = cleanStorage()
                // Runs after cleanStorage has returned, on the IO dispatcher.
                withContext(Dispatchers.IO) { session.finalizeUnusedMediaReferences() }
                "Освобождено ${result.freedBytes / 1_048_576} МБ: файлов ${result.deletedMediaFiles + result.deletedCacheFiles}, " +
                    "проектов из корзины ${result.purgedProjects}"
            }.getOrElse { it.message ?: "Не удалось освободить место" }
            refresh()
            uiState = uiState.copy(isCleaningStorage = false, storageCleanupMessage = message)
        }
    }

    // Messages and undo

    fun reportError(message: String) {
        diagnostics.report(DiagnosticEvent.UI_ERROR)
        // A new error replaces any error already shown.
        uiState = uiState.copy(errorMessage = message)
    }

    fun dismissMessage() {
        // Clears all three messages together.
        uiState = uiState.copy(errorMessage = null, recoveryMessage = null, storageCleanupMessage = null)
    }

    fun dismissExportMessage() {
        uiState = uiState.copy(exportSuccessMessage = null, exportPhase = null, lastExportFileName = null)
    }

    fun undoLastEdit() = edit {
        // The timeline reloads only when undo actually changed something, so a no-op does not stop
        // playback.
        if (session.undoLastEdit()) reloadTimeline()
    }

    fun redoLastChange() = edit {
        if (session.redoLastEdit()) reloadTimeline()
    }

    // Permissions and audio devices

    fun setMicrophonePermission(granted: Boolean) {
        uiState = uiState.copy(hasMicrophonePermission = granted)
    }

    fun setCameraPermission(granted: Boolean) {
        uiState = uiState.copy(hasCameraPermission = granted)
    }

    fun refreshAudioDevices() {
        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        // The policy decides between the current choice and the available inputs, each flagged as
        // built-in or not.
        val inputId = RecordingInputPolicy.preferredId(
            uiState.selectedAudioInputId,
            inputs.map { RecordingInputDevice(it.id, it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) },
        )
        // Set to null when the chosen id is not among the current inputs.
        rawAudioRecorder.preferredDevice = inputs.firstOrNull { it.id == inputId }
        uiState = uiState.copy(
            audioInputs = inputs.map { device ->
                AudioRouteOption(
                    device.id,
                    device.productName?.toString().orEmpty().ifBlank { "Микрофон ${device.id}" },
                    advancedInput = device.type != AudioDeviceInfo.TYPE_BUILTIN_MIC,
                    advertisedChannelCounts = device.channelCounts.toList(),
                )
            },
            audioOutputs = outputs.map { AudioRouteOption(it.id, it.productName?.toString().orEmpty()) },
            selectedAudioInputId = inputId,
        )
        // A chosen output that is gone falls back to the system's choice, and to that route's correction.
        if (outputs.none { it.id == uiState.selectedAudioOutputId }) selectAudioOutput(null)
    }

    fun selectAudioInput(deviceId: Int?) {
        uiState = uiState.copy(selectedAudioInputId = deviceId)
        // The refresh puts the choice through the input policy and hands the resulting device to
        // the recorder.
        refreshAudioDevices()
    }

    fun selectAudioOutput(deviceId: Int?) {
        // device is null when deviceId is null or that output is gone. The engine then falls back
        // to the system's routing.
        val device = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.id == deviceId }
        timelineEngine.setPreferredDevice(device)
        // Each output route keeps its own overdub correction.
        overdubRouteKey = OverdubCorrectionRoutePolicy.preferenceKey(device?.id, device?.type, device?.productName?.toString())
        uiState = uiState.copy(
            selectedAudioOutputId = device?.id,
            overdubOutputLabel = device?.productName?.toString() ?: "Системный выбор",
            overdubCorrectionMillis = appSettings.overdubCorrectionMillis(overdubRouteKey),
        )
    }

    fun selectCaptureChannelMode(mode: CaptureChannelMode) {
        // The recorder's setter may throw, for example while recording. uiState changes only if
        // the setter succeeds.
        runCatching { rawAudioRecorder.channelMode = mode }
            .onSuccess { uiState = uiState.copy(captureChannelMode = mode) }
            .onFailure { reportError(it.message ?: "Режим каналов меняется только без записи") }
    }

    fun setOverdubCorrectionMillis(correctionMillis: Int) {
        // Saved under the current route's key, so switching outputs brings back that route's own
        // value.
        appSettings.setOverdubCorrectionMillis(overdubRouteKey, correctionMillis)
        uiState = uiState.copy(overdubCorrectionMillis = correctionMillis)
    }

    // Recording

    fun setCaptureKind(kind: CaptureKind) {
        uiState = uiState.copy(captureKind = kind)
    }

    fun placeSelectedRecording(atEnd: Boolean) {
        placeRecordingAtEnd = atEnd
    }

    fun prepareRecording(kind: CaptureKind, startMillis: Long) {
        // A take being started or recorded keeps its draft.
        if (uiState.isCaptureStarting || uiState.phase == RecorderPhase.RECORDING) return
        // Ensures the recording tracks exist before anything else, including a video track when
        // the take is a video take.
        val plan = session.ensureRecordingTracks(kind == CaptureKind.VIDEO)
        val project = session.currentProject
        recordingTarget = RecordingTarget(project.id, plan)
        recordingStartMillis = RecordingStartPolicy.startMillis(startMillis, project.clips.isNotEmpty())
        // refresh runs before the draft is published, so any track the plan created is already in
        // uiState.tracks.
        refresh()
        uiState = uiState.copy(
            recordingDraft = RecordingDraftUi(recordingStartMillis, kind, plan.audioTrackId, plan.videoTrackId, project.id),
        )
    }

    fun startRecording(onPrepared: () -> Unit = {}, onStartFailed: () -> Unit, onStopRequested: () -> Unit) {
        val project = session.currentProject
        val start = if (placeRecordingAtEnd) {
            // This is the end of the last clip. Clips at 0–5,000 and 3,000–9,000 give 9,000, and
            // an empty project gives 0.
            project.clips.maxOfOrNull { it.offsetMillis + it.playbackDurationMillis } ?: 0L
        } else {
            uiState.playbackPositionMillis
        }
        // Stops the metronome preview, which uses the same engine as the monitor.
        stopMetronomePreview()
        prepareRecording(uiState.captureKind, start)
        // This flag blocks a second prepareRecording and stops refresh() from resetting the
        // monitor's metronome.
        uiState = uiState.copy(isCaptureStarting = true)
        recordingJob = viewModelScope.launch {
            runCatching {
                // A holder that the IO block can fill. It stays null when playback during
                // recording is off, and the monitor then has no project audio.
                val mixer = Ref.ObjectRef<TimelinePcmMixer?>()
                if (uiState.playbackDuringRecording) withContext(Dispatchers.IO) { prepareAccompanimentMixer(mixer, project) }
                // The count-in runs before controller.start, so its clicks come before capture
                // begins.
                countIn(uiState.countInBars)
                timelineEngine.loadPreparedRecordingMonitor(mixer.element)
                // The monitor clicks only when both the metronome and its recording switch are on.
                timelineEngine.setMetronome(metronomeSettings(enabled = uiState.metronomeEnabled && uiState.metronomeInRecording))
                // The monitor plays the project from where the take goes.
                timelineEngine.seekToMillis(recordingStartMillis)
                onPrepared()
                (controller.start() as? RecorderState.Failed)?.let { error(it.message) }
                // The helper gets controller.cancel and a lambda that rethrows. Any failure it
                // passes on ends up in onFailure below.
                RecordingMonitorStartup.start(timelineEngine::play, { controller.cancel() }) { throw it }
            }.onSuccess {
                uiState = uiState.copy(
                    isCaptureStarting = false,
                    phase = RecorderPhase.RECORDING,
                    isRecordingPaused = false,
                    captureChannelCount = rawAudioRecorder.channelCount,
                    captureChannelFallbackMessage = rawAudioRecorder.channelFallbackMessage,
                )
                watchRecording(onStopRequested)
            }.onFailure { error ->
                stopMonitor()
                onStartFailed()
                uiState = uiState.copy(isCaptureStarting = false, recordingDraft = null)
                if (error !is CancellationException) reportError(error.message ?: "Не удалось начать запись")
            }
        }
    }

    fun pauseRecording() {
        // The recorder and the monitor pause together, so the monitor stays in line with the take.
        controller.pause()
        timelineEngine.pause()
        uiState = uiState.copy(isRecordingPaused = true)
    }

    fun resumeRecording() {
        controller.resume()
        timelineEngine.play()
        uiState = uiState.copy(isRecordingPaused = false)
    }

    fun stopRecording() {
        // The monitor stops and the start job is cancelled before the recorder stops, so a start
        // still in progress cannot continue afterwards.
        stopMonitor()
        recordingJob?.cancel()
        val state = controller.stop()
        val target = recordingTarget
        recordingTarget = null
        uiState = uiState.copy(recordingDraft = null, isRecordingPaused = false)
        // A take is added only when the recorder is Ready and a target exists. It is placed at
        // recordingStartMillis and carries the current route's correction.
        if (state is RecorderState.Ready && target != null) {
            edit {
                session.addRecordedTake(
                    target, state.wavFile, null, state.durationMillis, recordingStartMillis,
                    uiState.overdubCorrectionMillis.toLong(),
                )
                usage.record(UsageName.RECORD_DONE)
            }
        }
        uiState = uiState.copy(
            phase = if (state is RecorderState.Ready) RecorderPhase.READY else RecorderPhase.FAILED,
            completedFileName = (state as? RecorderState.Ready)?.wavFile?.name,
        )
        (state as? RecorderState.Failed)?.let { reportError(it.message) }
    }

    fun stopAudioForVideo() {
        stopMonitor()
        recordingJob?.cancel()
        // The audio is kept until completeVideoRecording receives the camera files.
        // recordingTarget stays set until then.
        pendingVideoAudio = controller.stop() as? RecorderState.Ready
    }

    private var pendingVideoAudio: RecorderState.Ready? = null

    fun completeVideoRecording(files: List<File>, error: String?) {
        val audio = pendingVideoAudio
        val target = recordingTarget
        // Both pending values are taken and cleared at once, so a second call finds nothing to
        // add.
        pendingVideoAudio = null
        recordingTarget = null
        uiState = uiState.copy(recordingDraft = null, isRecordingPaused = false, phase = RecorderPhase.IDLE)
        // Files that come with an error are what the camera could keep: they are placed, and the error shown.
        if (audio == null || target == null || files.isEmpty()) {
            reportError(error ?: "Видеозапись не сохранилась")
            return
        }
        edit {
            // The first file becomes the take's video.
            val take = session.addRecordedTake(
                target, audio.wavFile, files[0], audio.durationMillis, recordingStartMillis,
                uiState.overdubCorrectionMillis.toLong(),
            )
            // Every further file becomes a companion at the take's final offset, sharing its
            // audio.
            files.drop(1).forEach { companion ->
                session.addVideoCompanion(audio.wavFile, companion, audio.durationMillis, take.offsetMillis)
            }
            usage.record(UsageName.RECORD_DONE)
        }
        // An error that arrives with files is still shown after they have been placed.
        error?.let(::reportError)
    }

    // Recording options

    /** Whether the project's tracks play in the recording monitor. */
    fun setPlaybackDuringRecording(enabled: Boolean) {
        uiState = uiState.copy(playbackDuringRecording = enabled)
    }

    /** Whether the enabled metronome clicks in the recording monitor. */
    fun setMetronomeInRecordingEnabled(enabled: Boolean) {
        uiState = uiState.copy(metronomeInRecording = enabled)
    }

    fun setCountInBars(bars: Int) {
        uiState = uiState.copy(countInBars = bars)
    }

    fun setInputGainDb(gainDb: Float) {
        // The recorder gets the value first, and uiState only mirrors it. The three switches below
        // follow the same pattern.
        rawAudioRecorder.inputGainDb = gainDb
        uiState = uiState.copy(inputGainDb = gainDb)
    }

    fun setNoiseSuppressionEnabled(enabled: Boolean) {
        rawAudioRecorder.noiseSuppression = enabled
        uiState = uiState.copy(noiseSuppressionEnabled = enabled)
    }

    fun setEchoCancellationEnabled(enabled: Boolean) {
        rawAudioRecorder.echoCancellation = enabled
        uiState = uiState.copy(echoCancellationEnabled = enabled)
    }

    fun setAutoGainControlEnabled(enabled: Boolean) {
        rawAudioRecorder.autoGainControl = enabled
        uiState = uiState.copy(autoGainControlEnabled = enabled)
    }

    /** Clicks [bars] bars of the metronome at the project's tempo and meter, before the take starts. */
    private suspend fun countIn(bars: Int) {
        if (bars <= 0) return
        playClicks()
        // One bar is numerator notes of 1/denominator length, and such a note lasts 240,000 / (bpm
        // × denominator) ms. For 2 bars of 4/4 at 120 bpm, 2 × 4 × 240,000 / (120 × 4) gives 4,000
        // ms.
        delay(bars * uiState.metronomeNumerator * 240_000L / (uiState.metronomeBpm * uiState.metronomeDenominator))
        // Ends the clicks before startRecording loads the monitor.
        timelineEngine.stop()
    }

    /** Stops the recording monitor; later playback clicks as the metronome setting says. */
    private fun stopMonitor() {
        timelineEngine.stop()
        // Restores the playback metronome after a monitor that may have forced the clicks on or
        // off.
        timelineEngine.setMetronome(metronomeSettings())
    }

    fun cancelPreparedRecording() {
        recordingJob?.cancel()
        // The recorder is cancelled only if it has already started, since a job cancelled before
        // controller.start leaves nothing running.
        if (controller.state is RecorderState.Recording) controller.cancel()
        stopMonitor()
        recordingTarget = null
        uiState = uiState.copy(isCaptureStarting = false, recordingDraft = null, isRecordingPaused = false, phase = RecorderPhase.IDLE)
    }

    // Timeline clips

    fun selectTake(takeId: String) = edit { session.selectTake(takeId) }

    fun commitTrim(startMillis: Long, endMillis: Long) = edit {
        // Without a selected take, checkNotNull throws inside edit, and the exception becomes an
        // error message. The same holds for the other methods that work on the selected take.
        session.trimTake(checkNotNull(session.selectedTakeId), startMillis, endMillis)
    }

    fun trimAndMoveClip(clipId: String, trimStartMillis: Long, trimEndMillis: Long, startMillis: Long) = edit {
        session.trimAndMoveClip(clipId, trimStartMillis, trimEndMillis, startMillis)
    }

    fun moveTake(clipId: String, startMillis: Long) = edit { session.moveTake(clipId, startMillis) }

    fun setTakeNote(note: String) = edit { session.setClipNote(checkNotNull(session.selectedTakeId), note) }

    fun moveSelectedTake(position: Long) = edit { session.moveTake(checkNotNull(session.selectedTakeId), position) }

    fun moveClipToTrack(clipId: String, targetTrackId: String, startMillis: Long) = edit {
        session.moveClipToTrack(clipId, targetTrackId, startMillis)
    }

    fun splitSelectedTakeAt(timelineMillis: Long) = edit {
        session.splitTakeAtTimeline(checkNotNull(session.selectedTakeId), timelineMillis)
    }

    fun deleteClip(clipId: String, deleteFiles: Boolean) = edit { session.deleteClip(clipId, deleteFiles) }

    fun duplicateClip(clipId: String) = edit { session.duplicateClip(clipId) }

    fun linkClips(audioClipId: String, videoClipId: String) = edit { session.linkClips(audioClipId, videoClipId) }

    fun unlinkClip(clipId: String) = edit { session.unlinkClip(clipId) }

    fun setClipSpeed(clipId: String, speed: Float) = edit { session.setClipSpeed(clipId, speed) }

    fun setClipFade(clipId: String, edge: FadeEdge, durationMillis: Long, curve: FadeCurve) = edit {
        session.setClipFade(clipId, edge, durationMillis, curve)
    }

    fun setCrossfadeCurve(firstClipId: String, secondClipId: String, curve: FadeCurve) = edit {
        session.setCrossfadeCurve(firstClipId, secondClipId, curve)
    }

    fun setSelectedTakeGain(gain: Float) = edit {
        val track = session.setTakeGain(checkNotNull(session.selectedTakeId), gain)
        // The engine's mix is updated in place, without reloading the timeline.
        timelineEngine.updateTrackMix(track.trackId, gain, track.trackMuted, track.trackSolo)
    }

    // Tracks and mixer

    fun selectTrack(trackId: String) {
        // The level meter follows the selected track. This neither changes the effects shown nor
        // clears the master selection.
        timelineEngine.meteredTrackId = trackId
        uiState = uiState.copy(selectedTrackId = trackId)
    }

    fun selectTrackForProcessing(trackId: String): Boolean {
        // Returns false for an unknown id, a non-audio track or a pad track. The panel uses false
        // to show its notice and to try the next track.
        val track = session.currentProject.tracks.firstOrNull { it.id == trackId } ?: return false
        if (track.kind != TrackKind.AUDIO || track.pad != null) return false
        // Accepting a track also ends master processing, so later effect edits go to this track.
        masterProcessingSelected = false
        selectTrack(trackId)
        uiState = uiState.copy(effects = processingEffects(track))
        return true
    }

    /**
     * A track's effects as the processing panel shows them: the denoise strength is that of the
     * copies being rendered, else of its enabled denoised copies.
     */
    private fun processingEffects(track: StudioTrack) = track.effects.copy(
        denoiseStrength = denoising?.takeIf { it.first == track.id }?.second
            ?: track.audioRenders.filter { it.enabled }.maxOfOrNull { it.denoiseStrength } ?: 0f,
    )

    fun selectMasterProcessing(selected: Boolean) {
        masterProcessingSelected = selected
        // refresh switches uiState.effects between the master and the selected track.
        refresh()
    }

    fun createEmptyTrack(kind: TrackKind) = edit { session.createEmptyTrack(kind) }

    fun renameTrack(trackId: String, name: String) = edit { session.renameTrack(trackId, name) }

    fun reorderTracks(kind: TrackKind, orderedTrackIds: List<String>) = edit { session.reorderTracks(kind, orderedTrackIds) }

    fun deleteTrack(trackId: String, deleteFiles: Boolean) = edit {
        session.deleteTrack(trackId, deleteFiles)
        diagnostics.report(DiagnosticEvent.TRACK_DELETE)
        // The timeline reloads because the deleted track's clips must leave the engine.
        reloadTimeline()
    }

    fun setTrackGain(trackId: String, gainDb: Float) = edit {
        val track = session.setTrackGain(trackId, gainDb)
        timelineEngine.updateTrackMix(trackId, track.gain, track.muted, track.solo)
    }

    fun setTrackMuted(trackId: String, muted: Boolean) = edit {
        val track = session.setTrackMuted(trackId, muted)
        timelineEngine.updateTrackMix(trackId, track.gain, track.muted, track.solo)
        diagnostics.report(DiagnosticEvent.TRACK_MUTE)
    }

    fun setTrackSolo(trackId: String, solo: Boolean) = edit {
        val track = session.setTrackSolo(trackId, solo)
        timelineEngine.updateTrackMix(trackId, track.gain, track.muted, track.solo)
    }

    fun setTrackPan(trackId: String, pan: Float) = edit {
        // first throws for an unknown id, and edit turns that into an error message.
        val track = session.currentProject.tracks.first { it.id == trackId }
        val updated = session.updateTrackEffects(trackId, track.effects.copy(pan = pan))
        timelineEngine.updateTrackEffects(trackId, updated.effects, updated.effectsEnabled)
    }

    fun setTrackColor(trackId: String, argb: Int) = edit { session.setTrackColor(trackId, argb) }

    fun setTrackChannelMode(mode: TrackChannelMode) = edit {
        // The selected track is used if there is one, otherwise the session's current track.
        val trackId = uiState.selectedTrackId ?: checkNotNull(session.currentTrack).id
        session.setTrackChannelMode(trackId, mode)
        timelineEngine.updateTrackChannelMode(trackId, mode)
    }

    fun setTrackEffectsEnabled(trackId: String, enabled: Boolean) = edit {
        val track = session.setTrackEffectsEnabled(trackId, enabled)
        timelineEngine.updateTrackEffects(trackId, track.effects, enabled)
    }

    // Effects, presets and master

    fun updateEffects(settings: EffectSettings) = edit {
        // A track's edited settings pass through BuiltInEffectPresets.edited first. The master's
        // settings are stored as given.
        applyEffects(if (masterProcessingSelected) settings else BuiltInEffectPresets.edited(settings))
    }

    /** A preset keeps its own label; only a hand edit (updateEffects) becomes "custom". */
    fun applySavedEffectsTemplate(presetId: String) = edit {
        val preset = effectPresets.presets.firstOrNull { it.id == presetId }
        // A saved library preset wins over a built-in one with the same id. An unknown id ends the
        // block normally, so refresh still runs.
        val settings = preset?.settings ?: BuiltInEffectPresets.settings(presetId) ?: return@edit
        // The track keeps its current pan, so applying a preset does not move it in the stereo
        // field.
        applyEffects(settings.copy(pan = uiState.effects.pan))
    }

    /**
     * Saves and plays the settings on the master or the processed track; a new denoise strength
     * renders the track's denoised copies, and an enabled social master is rendered again.
     */
    private fun applyEffects(settings: EffectSettings) {
        if (masterProcessingSelected) {
            val master = session.updateMasterEffects(settings)
            timelineEngine.updateMasterEffects(master.effects, true)
        } else {
            val trackId = uiState.selectedTrackId ?: checkNotNull(session.currentTrack).id
            // Read before the update, so the new strength is compared with what was shown. Going
            // from 0.4 to 0.6 starts a render, while a preset with the same strength does not.
            val denoise = processingEffects(session.currentProject.tracks.first { it.id == trackId }).denoiseStrength
            val track = session.updateTrackEffects(trackId, settings)
            timelineEngine.updateTrackEffects(trackId, track.effects, track.effectsEnabled)
            if (settings.denoiseStrength != denoise) denoiseTrack(trackId, settings.denoiseStrength)
        }
        // Runs after both branches, since either kind of change alters the project that the social
        // master is rendered from.
        refreshSocialMaster()
        usage.record(UsageName.EFFECT_USE)
    }

    private var denoiseJob: Job? = null
    /**
     * Holds the track id and target strength while a render runs. processingEffects shows this
     * strength before the copies are attached.
     */
    private var denoising: Pair<String, Float>? = null

    /** Renders a denoised copy of each file take on the track, or switches the copies off at strength 0. */
    private fun denoiseTrack(trackId: String, strength: Float) {
        val project = session.currentProject
        // Only audio clips are kept, and only one clip per source, so two clips cut from one
        // recording share one render.
        val clips = project.clips.filter { it.trackId == trackId && it.mediaKind == ClipMediaKind.AUDIO && it.pad == null }
            .distinctBy { it.sourceId }
        // Any earlier render for any track is stopped before the new strength is handled.
        denoiseJob?.cancel()
        denoising = null
        // At strength 0 nothing is rendered. Clips whose source already has a render have it
        // switched off, and the files stay.
        if (strength == 0f) {
            val rendered = project.tracks.first { it.id == trackId }.audioRenders.map { it.sourceId }
            clips.filter { it.sourceId in rendered }.forEach { session.setDenoisedAudioEnabled(it.id, false) }
            return
        }
        denoising = trackId to strength
        denoiseJob = viewModelScope.launch {
            runCatching {
                clips.forEach { clip ->
                    val source = File(project.sources.first { it.id == clip.sourceId }.audioPath)
                    // nanoTime keeps each new copy from overwriting one that is already attached.
                    val copy = File(recordingsDirectory, "denoised/${clip.sourceId}-${System.nanoTime()}.wav")
                    withContext(Dispatchers.Default) { WavDenoiser().denoise(source, copy, strength) }
                    // Each copy is attached as soon as it is done, so copies finished before a
                    // failure stay attached.
                    session.attachDenoisedAudio(clip.id, copy, strength)
                }
            }.onFailure { if (it is CancellationException) throw it else reportError(it.message ?: "Не удалось убрать шум") }
            denoising = null
            refresh()
        }
    }

    /**
     * Pairs the project value that was rendered with its file. Comparing with == against the
     * current project tells whether the file is still current.
     */
    private var socialMaster: Pair<StudioProject, File>? = null
    private var socialMasterJob: Job? = null

    private fun socialMasterFile() = File(getApplication<Application>().cacheDir, "social-master/${System.nanoTime()}.wav")
        .apply { parentFile?.mkdirs() }

    /** Renders the social master of the project as it is now, unless it is off or already rendered. */
    private fun refreshSocialMaster() {
        val project = session.currentProject
        // Nothing happens when the feature is off, when there are no clips, or when the file was
        // rendered from an equal project. An earlier render is cancelled only when a new one is
        // needed.
        if (!project.master.socialLoudnessEnabled || project.clips.isEmpty() || socialMaster?.first == project) return
        socialMasterJob?.cancel()
        socialMasterJob = viewModelScope.launch {
            runCatching { renderSocialMaster(project) { snapshot, file -> renderSocialMasterRefresh(snapshot, file) } }
                .onFailure { if (it !is CancellationException) reportError(it.message ?: "Не удалось подготовить мастер для соцсетей") }
        }
    }

    /** Renders [project]'s social master with [render] off the main thread and keeps it in place of the last one. */
    private suspend fun renderSocialMaster(project: StudioProject, render: suspend (FinalizationSnapshot, File) -> FinalizationAudioRenderResult) =
        withContext(Dispatchers.Default) { render(SocialMasterAudioSnapshot.forProject(project), socialMasterFile()).file }
            .also { socialMaster?.second?.delete(); socialMaster = project to it }

    /** Plays the social master from the playhead, rendering it first when the project changed since. */
    private fun playSocialMaster() {
        val project = session.currentProject
        val ready = socialMaster?.takeIf { it.first == project }?.second
        if (ready == null) socialMasterJob?.cancel()
        socialMasterJob = viewModelScope.launch {
            runCatching {
                val file = ready ?: renderSocialMaster(project) { snapshot, file -> renderSocialMasterPlayback(snapshot, file) }
                // Removes 44 bytes from the file size and divides the rest by 192. A file of
                // 1,920,044 bytes gives 10,000 ms.
                val millis = (file.length() - 44) / 192
                // The master is loaded as a single take starting at 0, so the playhead maps to the
                // same position in the file.
                timelineEngine.load(listOf(StudioTake("social-master", file.path, null, millis, 0L, millis, 0L)))
                timelineEngine.seekToMillis(uiState.playbackPositionMillis)
                play()
            }.onFailure { if (it !is CancellationException) reportError(it.message ?: "Не удалось воспроизвести мастер для соцсетей") }
        }
    }

    /**
     * Saves the settings shown in the panel, uiState.effects.
     */
    fun saveCurrentEffectsAsTemplate(name: String) = edit { effectPresets.save(name, uiState.effects) }

    fun renameEffectsTemplate(presetId: String, name: String) = edit { effectPresets.rename(presetId, name) }

    fun deleteEffectsTemplate(presetId: String) = edit { effectPresets.delete(presetId) }

    fun setMasterSocialLoudnessEnabled(enabled: Boolean) = edit {
        session.setMasterSocialLoudnessEnabled(enabled)
        // Turning the feature on starts a render. Turning it off leaves the last file cached.
        refreshSocialMaster()
    }

    fun setProcessedPreviewEnabled(enabled: Boolean) {
        uiState = uiState.copy(previewProcessed = enabled)
        // A running timeline preview restarts where it is, so the switch is heard at once.
        if (timelineEngine.isPlaying) {
            // The engine's position is copied first, so the restart resumes from there.
            uiState = uiState.copy(playbackPositionMillis = timelineEngine.positionMillis)
            startAudioTimelinePreview()
        }
    }

    fun setAudioVideoOffsetMillis(offsetMillis: Long) = edit {
        session.setAudioVideoOffsetMillis(offsetMillis)
        // Saved in the project and also applied to the running engine.
        timelineEngine.updateAudioVideoOffsetMillis(offsetMillis)
    }

    fun updateExportFinalization(settings: ExportFinalizationSettings) = edit { session.updateExportFinalization(settings) }

    // Metronome

    // While the preview plays, its clicks go on whatever the switch says.
    private fun metronomeSettings(enabled: Boolean = uiState.metronomeEnabled || uiState.metronomePreviewPlaying) = MetronomeSettings(
        enabled, uiState.metronomeBpm, uiState.metronomeVolume,
        uiState.metronomeNumerator, uiState.metronomeDenominator, uiState.metronomeAccents,
    )

    fun setMetronome(enabled: Boolean, bpm: Int) {
        // Only the switch goes into uiState. The bpm goes into the project tempo, and refresh()
        // then sends it to the engine.
        uiState = uiState.copy(metronomeEnabled = enabled)
        keepTempo { it.copy(bpm = bpm) }
    }

    fun setMetronomeVolume(volume: Int) {
        uiState = uiState.copy(metronomeVolume = volume)
        timelineEngine.setMetronome(metronomeSettings())
    }

    fun setMetronomePattern(numerator: Int, denominator: Int, accents: List<Boolean>) =
        keepTempo { it.copy(numerator = numerator, denominator = denominator, accents = accents) }

    /** Tempo, meter and accents are kept with the project; refresh() hands them to the metronome. */
    private fun keepTempo(change: (ProjectTempo) -> ProjectTempo) = edit {
        val tempo = session.currentProject.tempo
        // An unchanged tempo makes no session call. A project without a tempo compares against
        // null, so even a default ProjectTempo() gets saved.
        change(tempo ?: ProjectTempo()).takeIf { it != tempo }?.let(session::setProjectTempo)
    }

    fun toggleMetronomePreview() {
        if (uiState.metronomePreviewPlaying) {
            stopMetronomePreview()
            return
        }
        // Starts the clicks before the flag is set. metronomeSettings then keeps them enabled
        // while the flag stays true.
        playClicks()
        uiState = uiState.copy(metronomePreviewPlaying = true)
    }

    fun stopMetronomePreview() {
        // Does nothing when the preview is not running, so startRecording can call it every time.
        if (!uiState.metronomePreviewPlaying) return
        stopMonitor()
        uiState = uiState.copy(metronomePreviewPlaying = false)
    }

    /** Plays the metronome alone on the open-ended monitor stream, so the clicks go on until stopped. */
    private fun playClicks() {
        // A null mixer loads a monitor that holds the metronome alone.
        timelineEngine.loadPreparedRecordingMonitor(null)
        timelineEngine.setMetronome(metronomeSettings(enabled = true))
        timelineEngine.play()
    }

    // Playback

    private val playbackOrigin = PlaybackSessionOrigin()
    private var playbackJob: Job? = null

    /** Plays the selected take alone, from its place on the timeline, or pauses what plays. */
    fun togglePlayback() {
        // While anything plays, the tap pauses it instead of loading the take.
        if (timelineEngine.isPlaying) return toggleTimelinePlayback()
        val take = session.currentAudioTake ?: return
        val request = PlaybackRequest.from(take, uiState.previewProcessed)
        // The take is loaded with the path and trim chosen by PlaybackRequest, which takes account
        // of processed preview.
        timelineEngine.load(listOf(take.copy(audioPath = request.audioPath, trimStartMillis = request.startMillis, trimEndMillis = request.endMillis)))
        // Playback starts at the take's own place on the timeline.
        timelineEngine.seekToMillis(take.offsetMillis)
        play()
    }

    fun toggleTimelinePlayback() {
        if (timelineEngine.isPlaying) {
            timelineEngine.pause()
            uiState = uiState.copy(isPlaying = false, playbackPositionMillis = timelineEngine.positionMillis)
        } else {
            startAudioTimelinePreview()
            usage.record(UsageName.PLAY_START)
        }
    }

    fun startAudioTimelinePreview() {
        // With the social master on, the master file replaces the normal track preview.
        if (session.currentProject.master.socialLoudnessEnabled) return playSocialMaster()
        timelineEngine.load(
            TimelinePreviewProject.forPlayback(session.currentProject, uiState.selectedTrackId, uiState.previewProcessed, masterProcessingSelected),
        )
        timelineEngine.seekToMillis(uiState.playbackPositionMillis)
        play()
    }

    fun setTrackLoop(enabled: Boolean) {
        uiState = uiState.copy(trackLoopEnabled = enabled)
    }

    /**
     * Starts the loaded engine, then polls its position and meters into uiState until it stops.
     * While the loop is on, playback that reaches the selected clip's end goes on from its start.
     */
    private fun play() {
        // Records where this run began, so stopTimelinePlayback can return there.
        playbackOrigin.begin(session.currentProject.id, uiState.playbackPositionMillis)
        timelineEngine.meteredTrackId = uiState.selectedTrackId
        timelineEngine.play()
        // Any earlier polling job is cancelled, so only one job writes the position.
        playbackJob?.cancel()
        playbackJob = viewModelScope.launch {
            // A do-while, so uiState is synced at least once even if the engine has already
            // stopped.
            do {
                val meters = timelineEngine.meters
                uiState = uiState.copy(
                    isPlaying = timelineEngine.isPlaying,
                    playbackPositionMillis = timelineEngine.positionMillis,
                    outputPeakDb = meters.outputPeakDb,
                    masterReductionDb = meters.masterReductionDb,
                    compressorReductionDb = meters.compressorReductionDb,
                    trackPeakDb = meters.trackPeakDb,
                )
                val loop = uiState.selectedTake?.takeIf { uiState.trackLoopEnabled }
                // Playback still running or run to its end loops; one paused by the user stays paused.
                val unpaused = timelineEngine.isPlaying || timelineEngine.positionMillis >= timelineEngine.durationMillis
                // The loop uses the selected take. With offset 2,000 and a 3,000 ms duration,
                // reaching 5,000 jumps back to 2,000 and plays on.
                if (loop != null && unpaused && uiState.playbackPositionMillis >= loop.offsetMillis + loop.playbackDurationMillis) {
                    timelineEngine.seekToMillis(loop.offsetMillis)
                    timelineEngine.play()
                    uiState = uiState.copy(isPlaying = true, playbackPositionMillis = loop.offsetMillis)
                }
                delay(PLAYBACK_POLL_MILLIS)
            } while (uiState.isPlaying)
            if (timelineEngine.hasFailed) reportError(timelineEngine.errorMessage ?: "Воспроизведение остановлено")
        }
    }

    /** Stops and returns to where this playback began, as the engine does. */
    fun stopTimelinePlayback() {
        // The poll is cancelled first, so it cannot write a position after the reset.
        playbackJob?.cancel()
        timelineEngine.stop()
        val origin = playbackOrigin.stop(session.currentProject.id, uiState.playbackPositionMillis)
        timelineEngine.seekToMillis(origin)
        uiState = uiState.copy(isPlaying = false, playbackPositionMillis = origin)
    }

    fun seekToTimeline(positionMillis: Long) {
        // A seek outside playback starts a new run there, which a later stop returns to.
        if (!timelineEngine.isPlaying) playbackOrigin.reset()
        timelineEngine.seekToMillis(positionMillis)
        uiState = uiState.copy(playbackPositionMillis = positionMillis)
    }

    // Pad

    fun padCommand(command: PadCommand) = edit {
        // New chords are placed at the playhead.
        val at = uiState.playbackPositionMillis
        when (command) {
            PadCommand.CreateEmpty -> session.createPadTrack()
            is PadCommand.CreateManual -> {
                val track = session.createPadTrack()
                session.addPadChord(track.id, command.chord, at, PAD_CHORD_MILLIS)
                // A manual pad also takes its bpm into the project tempo, keeping the meter that
                // is already set.
                session.setProjectTempo((session.currentProject.tempo ?: ProjectTempo()).copy(bpm = command.bpm))
            }
            is PadCommand.AddChord -> session.addPadChord(command.trackId, command.chord, at, command.durationMillis)
            is PadCommand.AddSequence -> session.insertPadSequence(
                command.trackId,
                command.chords.mapIndexed { index, chord ->
                    Triple(at + index * command.durationMillis, command.durationMillis, chord)
                },
            )
            is PadCommand.ChangeChord -> session.updatePadChord(command.clipId, command.chord)
            is PadCommand.ChangeSettings -> session.updatePadSettings(command.trackId, command.settings)
            is PadCommand.FromClip -> analyzePad(session.currentProject.takes.filter { it.id == command.clipId }, uiState.metronomeBpm, null, null)
            is PadCommand.CreateFromAudioTrack -> analyzePad(trackTakes(command.sourceTrackId), uiState.metronomeBpm, null, null)
            is PadCommand.Analyze ->
                analyzePad(trackTakes(command.guitarTrackId), command.bpm, command.startingChordHint, command.targetPadTrackId)
            PadCommand.CancelAnalysis -> {
                // padBusy drops at once. The cancelled job's onFailure ignores the cancellation.
                padJob?.cancel()
                uiState = uiState.copy(padBusy = false)
            }
        }
        usage.record(UsageName.PAD_USE)
    }

    private fun trackTakes(trackId: String) = session.currentProject.takes.filter { it.trackId == trackId }

    /**
     * Recognises the chords of the audio [source] off the main thread, then places them around the
     * manual (anchored) chords of the pad track [targetTrackId], or on a new pad track; the starting
     * [hint] and the manual chords pin the analysis. A newer analysis or CancelAnalysis ends this one.
     */
    private fun analyzePad(source: List<StudioTake>, bpm: Int, hint: PadChord?, targetTrackId: String?) {
        // Only audio clips that are not pad chords are analysed.
        val takes = source.filter { it.mediaKind == ClipMediaKind.AUDIO && it.padChord == null }
        // require throws on an empty list, and the surrounding edit turns that into the error
        // message.
        require(takes.isNotEmpty()) { "На дорожке нет звука для распознавания" }
        val manual = session.currentProject.clips.filter { it.trackId == targetTrackId && it.pad?.anchored == true }
        // The hint is pinned to the earliest take's offset. pad!! cannot fail, because the filter
        // kept only clips with pad?.anchored true.
        val anchors = (manual.map { it.offsetMillis to it.pad!! } + listOfNotNull(hint?.let { takes.minOf { take -> take.offsetMillis } to it }))
            .map { (at, chord) -> ChordAnchor(at, chord.root, chord.quality == ChordQuality.MINOR) }
        padJob?.cancel()
        val generation = ++padGeneration
        uiState = uiState.copy(padBusy = true, padProgress = 0, padKeyLabel = null)
        padJob = viewModelScope.launch {
            // The job is handed to the analysis so that it can stop when this job is cancelled.
            val job = checkNotNull(coroutineContext[Job])
            runCatching { withContext(Dispatchers.Default) { analyzePadChords(takes, anchors, this@RecorderViewModel, generation, job) } }
                .onSuccess { analysis ->
                    edit {
                        val chords = PadAnalysisPlacement.combine(analysis.chords, manual)
                        val tempo = (session.currentProject.tempo ?: ProjectTempo()).copy(bpm = bpm)
                        // With no target, the chords become a new pad sequence. Otherwise they
                        // replace the target track's chords. In both cases the tempo takes the
                        // analysis bpm.
                        if (targetTrackId == null) session.addPadSequence(chords, tempo = tempo) else session.replacePadSequence(targetTrackId, chords, tempo)
                    }
                    uiState = uiState.copy(padKeyLabel = analysis.keyLabel)
                }
                .onFailure { if (it !is CancellationException) reportError(it.message ?: "Не удалось распознать аккорды") }
            // Only the latest analysis clears padBusy, so an older one finishing late cannot hide
            // a newer one's progress.
            if (padGeneration == generation) uiState = uiState.copy(padBusy = false)
        }
    }

    // Import

    fun selectImportFiles(uris: List<Uri>) {
        importUris = uris
        val importer = LocalMediaImporter(getApplication())
        // Names come from the importer, falling back to the URI's last path segment. A new choice
        // also clears a finished import's flag.
        uiState = uiState.copy(importSelectionCount = uris.size, importFileNames = uris.map { importer.displayName(it) ?: it.lastPathSegment.orEmpty() }, isImporting = false)
    }

    /** Drops one chosen file before the import starts; without any left the choice is gone. */
    fun removeImportFile(index: Int) {
        // Ignored once the import runs. The index is dropped from both lists, so names stay
        // aligned with URIs.
        if (uiState.isImporting) return
        importUris = importUris.filterIndexed { i, _ -> i != index }
        uiState = uiState.copy(importSelectionCount = importUris.size, importFileNames = uiState.importFileNames.filterIndexed { i, _ -> i != index })
    }

    fun beginImport(placement: ImportPlacement) {
        val uris = importUris
        if (uris.isEmpty()) return
        uiState = uiState.copy(isImporting = true)
        importJob = viewModelScope.launch {
            runCatching {
                val batch = LocalMediaImporter(getApplication()).prepare(uris) { index, total ->
                    viewModelScope.launch { showImportProgress(this@RecorderViewModel, index, total) }
                }
                // If the session rejects the batch, the prepared files are discarded and the error
                // is rethrown to the outer handler.
                runCatching { session.importMedia(batch.sources, placement) }.onFailure { batch.discard() }.getOrThrow()
                usage.record(UsageName.IMPORT_DONE)
            }.onFailure { error ->
                if (error !is CancellationException) reportError(error.message ?: "Не удалось импортировать")
            }
            // runCatching catches cancellation too, so this reset runs after success, failure or
            // cancellation alike.
            importUris = emptyList()
            refresh()
            uiState = uiState.copy(isImporting = false, importProgress = null, importSelectionCount = 0)
        }
    }

    fun cancelImport() {
        importJob?.cancel()
        importUris = emptyList()
        uiState = uiState.copy(isImporting = false, importProgress = null, importSelectionCount = 0)
    }

    // Export

    fun updateExportProgress(phase: String, percent: Int) {
        uiState = uiState.copy(exportPhase = phase, exportProgressPercent = percent)
    }

    fun finishExport(file: File?, error: String?) {
        uiState = uiState.copy(
            isExporting = false,
            exportPhase = null,
            exportProgressPercent = null,
            lastExportFileName = file?.name ?: uiState.lastExportFileName,
            exportSuccessMessage = file?.let { "Файл сохранён: ${it.name}" },
            errorMessage = error ?: uiState.errorMessage,
        )
        usage.record(if (file != null) UsageName.EXPORT_SUCCESS else UsageName.EXPORT_ERROR)
    }

    private fun exportFile(extension: String): File =
        File(File(files, "exports").apply { mkdirs() }, "${session.currentProject.name}-${System.currentTimeMillis()}.$extension")

    fun exportSelected(trackIds: Set<String>, onReady: (File) -> Unit) {
        // A snapshot limited to the chosen tracks, taken at the moment of the tap.
        val project = ProjectExportSelection.snapshot(session.currentProject, trackIds)
        val destination = exportFile("wav")
        uiState = uiState.copy(isExporting = true, exportPhase = "Сохранение WAV", exportProgressPercent = 0)
        exportJob = viewModelScope.launch {
            exportProjectWav(project, destination, this@RecorderViewModel, onReady)
        }
    }

    /** The WAV export's sample format, 16- or 24-bit PCM. */
    fun setExportFormat(bitsPerSample: Int) {
        uiState = uiState.copy(exportBitsPerSample = bitsPerSample)
    }

    /** The WAV export's rate: the mixer's 48 kHz, or 44.1 kHz resampled from it. */
    fun setExportSampleRate(sampleRate: Int) {
        uiState = uiState.copy(exportSampleRate = sampleRate)
    }

    /**
     * Exports every track, with an onReady that does nothing.
     */
    fun exportTimelineMixdown() = exportSelected(session.currentProject.tracks.map { it.id }.toSet()) {}

    fun renderTimeline() {
        val project = session.currentProject
        val destination = exportFile("wav")
        uiState = uiState.copy(isRenderingTimeline = true)
        renderJob = viewModelScope.launch {
            try {
                // Renders the whole current project, not a track selection. The finally clears the
                // flag even on cancel.
                exportProjectWav(project, destination, this@RecorderViewModel) {}
            } finally {
                uiState = uiState.copy(isRenderingTimeline = false)
            }
        }
    }

    fun cancelRendering() {
        renderJob?.cancel()
    }

    /** Mixed audio for a video export lives in the cache under a name taken from what it holds. */
    private fun mixedAudioFile(content: Any) = File(getApplication<Application>().cacheDir, "export-audio/${content.hashCode().toUInt()}.wav")

    fun exportSelectedVideo(trackIds: Set<String>) {
        val project = ProjectExportSelection.snapshot(session.currentProject, trackIds)
        val mixedAudio = mixedAudioFile(project)
        exportVideo("Подготовка звука для MP4", { exportSelectedVideoAudio(this@RecorderViewModel, project, mixedAudio) }) { destination, progress, complete ->
            ProjectVideoCompositor(getApplication()).export(project, mixedAudio, destination, onProgress = progress, onComplete = complete)
        }
    }

    fun exportFinalizedVideo() {
        val snapshot = runCatching { ProjectExportSelection.finalizationSnapshot(session.currentProject) }
            .getOrElse { error -> return reportError(error.message ?: "Нечего экспортировать") }
        val mixedAudio = mixedAudioFile(snapshot)
        // Set to true once the video composition starts. The audio step receives the flag.
        val audioStageFinished = Ref.BooleanRef()
        exportVideo("Финализация звука", {
            prepareFinalizedVideoAudio(this@RecorderViewModel, snapshot, mixedAudio, audioStageFinished, coroutineContext)
        }) { destination, progress, complete ->
            audioStageFinished.element = true
            ProjectVideoCompositor(getApplication()).export(snapshot, mixedAudio, destination, onProgress = progress, onComplete = complete)
        }
    }

    /**
     * Prepares the mixed audio off the main thread, then starts the video. A failure of either
     * step, a selection without video too, ends the export with its message; a cancel without one.
     */
    private fun exportVideo(
        phase: String,
        audio: suspend CoroutineScope.() -> Unit,
        start: (File, (Int?) -> Unit, (File?, String?) -> Unit) -> VideoExportJob,
    ) {
        uiState = uiState.copy(isExporting = true, exportPhase = phase, exportProgressPercent = 0)
        exportJob = viewModelScope.launch {
            // The audio runs on the Default dispatcher. composeVideo then runs back in this
            // coroutine, so an exception from starting the compositor is caught here too.
            runCatching { withContext(Dispatchers.Default, audio); composeVideo(start) }
                .onFailure { error -> finishExport(null, if (error is CancellationException) null else error.message ?: "Не удалось подготовить звук") }
        }
    }

    /** Builds the MP4 from the prepared audio, then publishes it to the gallery. */
    private fun composeVideo(start: (File, (Int?) -> Unit, (File?, String?) -> Unit) -> VideoExportJob) {
        val progress: (Int?) -> Unit = { percent ->
            updateExportProgress("Сборка видео", FinalExportProgress.video(percent ?: 0))
        }
        // When the compositor ends, videoJob is cleared. A missing file ends the export with the
        // given error. Otherwise publishing runs in a new exportJob, which cancelExport can still
        // reach.
        videoJob = start(exportFile("mp4"), progress) { file, error ->
            videoJob = null
            if (file == null) {
                finishExport(null, error)
                return@start
            }
            exportJob = viewModelScope.launch {
                updateExportProgress("Сохранение в галерею", FinalExportProgress.publishing())
                runCatching { publishGalleryVideo(this@RecorderViewModel, file) }
                    .onSuccess { finishExport(file, null) }
                    .onFailure { finishExport(null, it.message ?: "Не удалось сохранить видео в галерею") }
            }
        }
    }

    // Finalization workspace

    private var finalizationJob: Job? = null
    private var finalizationPreview: File? = null
    private var finalizationPlayback: Job? = null
    private val previewEngineLazy = lazy {
        // Created on first use, because onCleared must not build an engine only to release it.
        ProjectPreviewEngine(getApplication(), { playing -> uiState = uiState.copy(isPlaying = playing) }, ::reportError)
    }
    internal val previewEngine by previewEngineLazy

    fun openFinalizationWorkspace() {
        // A project that cannot be finalized is reported, and the workspace state is not changed.
        val snapshot = runCatching { ProjectExportSelection.finalizationSnapshot(session.currentProject) }
            .getOrElse { error -> return reportError(error.message ?: "Нечего финализировать") }
        uiState = uiState.copy(
            exportFinalization = snapshot.settings,
            finalizationDurationMillis = snapshot.durationMillis,
            finalizationAnalysisPhase = "Анализ громкости",
        )
        // A newer opening stops the analysis still running from the previous one.
        finalizationJob?.cancel()
        finalizationJob = viewModelScope.launch {
            // Each analysis writes to a file of its own, so a cancelled one cannot overwrite the
            // current preview.
            val candidate = File(getApplication<Application>().cacheDir, "finalization/${System.nanoTime()}.wav")
            candidate.parentFile?.mkdirs()
            runCatching { withContext(Dispatchers.Default) { renderFinalizationPreview(snapshot, candidate) } }
                .onSuccess { result ->
                    finalizationPreview?.delete()
                    finalizationPreview = result.file
                    uiState = uiState.copy(
                        finalizationAnalysisPhase = null,
                        finalizationIntegratedLufs = result.before.integratedLufs,
                        finalizationTruePeakDbtp = result.before.truePeakDb,
                        finalizationSuggestedGainDb = result.appliedGainDb,
                    )
                }
                .onFailure { error ->
                    candidate.delete()
                    // A cancelled analysis was replaced by a newer one or closed: its phase is not this one's to end.
                    if (error is CancellationException) return@onFailure
                    uiState = uiState.copy(finalizationAnalysisPhase = null)
                    reportError(error.message ?: "Не удалось проанализировать звук")
                }
        }
    }

    fun closeFinalizationWorkspace() {
        finalizationJob?.cancel()
        finalizationPlayback?.cancel()
        previewEngine.stop()
        uiState = uiState.copy(finalizationAnalysisPhase = null, isPlaying = false)
    }

    fun toggleFinalizationPlayback(positionMillis: Long) {
        // While the preview plays, the tap pauses it.
        if (previewEngine.isPlaying) return previewEngine.pause()
        // Nothing plays until the analysis has produced a preview file.
        val audio = finalizationPreview ?: return
        // A project that can't be composed (no video, a missing file) is reported, not thrown at the tap.
        runCatching {
            val snapshot = ProjectExportSelection.finalizationSnapshot(session.currentProject)
            // A fresh composition is built on every start, from the current project and the
            // analysed audio, at the given position.
            previewEngine.install(
                previewEngine.beginBuild(),
                ProjectCompositionFactory(snapshot.project.videoOptions.let { Size(it.width, it.height) }).create(snapshot, audio.path),
                positionMillis,
                snapshot.outputDurationMillis,
            )
        }.onFailure { return reportError(it.message ?: "Не удалось открыть предпросмотр") }
        // The workspace's playhead follows the preview until it pauses, ends or fails.
        finalizationPlayback?.cancel()
        finalizationPlayback = viewModelScope.launch {
            // Polling ends as soon as the engine no longer reports a requested playback.
            while (previewEngine.isPlaybackRequested) {
                uiState = uiState.copy(playbackPositionMillis = previewEngine.currentPositionMillis)
                delay(PLAYBACK_POLL_MILLIS)
            }
        }
    }

    fun stopFinalizationPlayback() {
        finalizationPlayback?.cancel()
        previewEngine.stop()
        // Stopping returns the workspace playhead to 0.
        uiState = uiState.copy(playbackPositionMillis = 0L)
    }

    fun seekFinalization(positionMillis: Long) {
        previewEngine.seekTo(positionMillis)
        uiState = uiState.copy(playbackPositionMillis = positionMillis)
    }

    fun cancelExport() {
        // Stops both the audio stage or gallery publishing and the video composition.
        exportJob?.cancel()
        videoJob?.cancel()
    }

    // Video layers and mosaic

    fun updateVideoTransform(clipId: String, scale: Float, rotation: Float, offsetX: Float, offsetY: Float) = edit {
        session.updateVideoTransform(clipId, scale, rotation, offsetX, offsetY)
    }

    fun resetVideoEdits() = edit {
        val clipId = checkNotNull(session.selectedTakeId)
        // The layer keeps its place in the stack.
        session.updateVideoTransform(clipId, VideoLayerTransform(zIndex = session.currentProject.clips.first { it.id == clipId }.videoTransform.zIndex))
        session.updateVisualAdjustments(clipId, VisualAdjustments())
    }

    fun updateVisualAdjustments(clipId: String, adjustments: VisualAdjustments) = edit {
        session.updateVisualAdjustments(clipId, adjustments)
    }

    fun promoteVideoLayer(clipId: String) = edit { session.promoteVideoLayer(clipId) }

    fun updateMosaic(mosaic: VideoMosaic?) = edit {
        session.updateMosaic(mosaic)
        usage.record(UsageName.LAYOUT_USE)
    }

    fun saveMosaicPreset(name: String) = edit { mosaicPresets.save(name, checkNotNull(session.currentProject.mosaic)) }

    fun applyMosaicPreset(presetId: String) = edit {
        // The mosaic preset is mapped onto the project's visual tracks, in the order given by the
        // comparator.
        val visualTracks = session.currentProject.tracks
            .filter { it.kind != TrackKind.AUDIO }
            .sortedWith(ApplyMosaicPresetComparator())
            .map { it.id }
        session.updateMosaic(mosaicPresets.apply(presetId, visualTracks))
    }

    fun deleteMosaicPreset(presetId: String) = edit { mosaicPresets.delete(presetId) }

    // The video options.

    fun setVideoQuality(quality: String) = videoOptions { copy(quality = quality) }
    fun setVideoMirrored(mirrored: Boolean) = selectedLayer { copy(mirrored = mirrored) }
    fun setVideoCrop(crop: Boolean) = selectedLayer { copy(fill = crop) }
    fun setVideoAspect(aspect: String) = videoOptions { copy(aspect = aspect) }
    fun setVideoBackgroundBlurEnabled(enabled: Boolean) = videoOptions { copy(backgroundBlur = enabled) }
    fun setVideoSubtitlesEnabled(enabled: Boolean) = videoOptions { copy(subtitles = enabled) }
    fun setVideoFilter(filter: String) = updateVisualAdjustments(checkNotNull(session.selectedTakeId), VisualAdjustments.FILTERS.getValue(filter))
    fun setVideoTextOverlay(text: String) = videoOptions { copy(title = text) }
    /**
     * Positions are kept in 0–1.
     */
    fun moveVideoTextOverlay(x: Float, y: Float) = videoOptions { copy(titleX = x.coerceIn(0f, 1f), titleY = y.coerceIn(0f, 1f)) }
    private fun videoOptions(change: VideoOptions.() -> VideoOptions) = edit { session.updateVideoOptions(session.currentProject.videoOptions.change()) }
    private fun selectedLayer(change: VideoLayerTransform.() -> VideoLayerTransform) = edit {
        val clipId = checkNotNull(session.selectedTakeId)
        // Changes only the selected clip's transform and keeps the rest of it.
        session.updateVideoTransform(clipId, session.currentProject.clips.first { it.id == clipId }.videoTransform.change())
    }

    // App settings

    /** Offers the typed message, with the app's version, to an app the user picks. */
    fun sendFeedback(message: String) {
        val text = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "$message\n\nMagic Voice ${BuildConfig.VERSION_NAME}")
        // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from the application
        // context, not from an activity.
        getApplication<Application>().startActivity(Intent.createChooser(text, "Отправить отзыв").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun setDiagnosticsEnabled(enabled: Boolean) {
        appSettings.diagnosticsEnabled = enabled
        uiState = uiState.copy(diagnosticsEnabled = enabled)
    }

    fun setUsageStatsEnabled(enabled: Boolean) {
        appSettings.usageStatsEnabled = enabled
        uiState = uiState.copy(usageStatsEnabled = enabled)
    }

    fun setThemeMode(mode: String) {
        appSettings.themeMode = mode
        uiState = uiState.copy(themeMode = mode)
    }

    fun setKeepScreenOn(enabled: Boolean) {
        appSettings.keepScreenOn = enabled
        uiState = uiState.copy(keepScreenOn = enabled)
    }

    override fun onCleared() {
        // Closes the timeline engine and releases the preview engine if it was created. Then the
        // session is flushed.
        timelineEngine.close()
        if (previewEngineLazy.isInitialized()) previewEngine.release()
        session.flush()
    }

    private companion object {
        const val DAY_MILLIS = 24L * 60 * 60 * 1_000
        const val PAD_CHORD_MILLIS = 2_000L
        /**
         * The interval between the polls that copy engine state into uiState, used by both
         * playback loops.
         */
        const val PLAYBACK_POLL_MILLIS = 40L
    }
}
