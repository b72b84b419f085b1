/*
 * Connects the Compose recorder screen to RecorderViewModel and handles the Android-side work the
 * view model does not do: runtime permission requests, the CameraX recorder bound to preview
 * views, the audio capture foreground service, storage permission for gallery export on older
 * Android versions, and sharing exported files. Most screen callbacks go straight to the view
 * model. Start, stop, pause, resume, cancel and camera switching go through the activity, because
 * each must keep the view model's audio side and the camera recorder in step. Several flags
 * (startAfterPermission, startAfterCameraReady and the pending export fields) remember a user
 * request across an asynchronous permission dialog or camera bind, and each is cleared once it is
 * used. Lifecycle callbacks and audio device changes refresh view-model state, the diagnostics
 * crash context and the reporters' buffers.
 */
package ru.prirorio.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import ru.prirorio.voice.analytics.UsageName
import ru.prirorio.voice.analytics.UsageReporter
import ru.prirorio.voice.capture.AudioCaptureForegroundService
import ru.prirorio.voice.capture.CameraFacing
import ru.prirorio.voice.capture.CameraXVideoRecorder
import ru.prirorio.voice.diagnostics.DiagnosticEvent
import ru.prirorio.voice.diagnostics.DiagnosticReporter
import ru.prirorio.voice.ui.CaptureKind
import ru.prirorio.voice.ui.RecorderPhase
import ru.prirorio.voice.ui.RecorderViewModel
import ru.prirorio.voice.ui.VoiceRecorderScreen
import ru.prirorio.voice.ui.VoiceTheme

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so the language callback can always read it.
     * attachBaseContext runs earlier and therefore uses the static AppSettings.localizedContext
     * instead.
     */
    private lateinit var appSettings: AppSettings
    /**
     * Both reporters are lazy, so get(this) first runs in onCreate. By then the activity already
     * has its base context.
     */
    private val diagnostics by lazy { DiagnosticReporter.get(this) }
    private val usage by lazy { UsageReporter.get(this) }
    /**
     * viewModels() scopes the view model to this activity and keeps it across configuration
     * changes, including the recreate() after a language change. Recording and project state
     * therefore outlive the activity instance.
     */
    internal val recorderViewModel: RecorderViewModel by viewModels()
    /**
     * Launcher registration must happen during construction. The picker returns a list of URIs,
     * which is empty when the user cancels, and the list goes to selectImportFiles unchanged.
     */
    private val importFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        recorderViewModel.selectImportFiles(it)
    }

    /**
     * Set only when the permission dialog was opened by the record button. The permission callback
     * reads it and clears it once, and cancelSelectedRecording also clears it.
     */
    private var startAfterPermission = false
    /**
     * True only after the current recorder's onReady and before its onError or its replacement.
     * Video recording does not start while this is false.
     */
    internal var cameraReady = false
    /**
     * Holds the recorder created by the preview factory. The old recorder is released when a new
     * one replaces it, when the preview leaves composition, and in onDestroy.
     */
    internal var cameraRecorder: CameraXVideoRecorder? = null
    /**
     * Set when a video start is requested before the camera is bound. The bind's onReady takes
     * this flag and calls startSelectedRecording again.
     */
    private var startAfterCameraReady = false
    /**
     * Mirrors the Compose frontAndRear state so code outside composition, such as
     * startSelectedRecording, knows whether to write one output file or two.
     */
    private var dualCameraMode = false

    /**
     * A non-null value means a selected-video export is waiting for the storage permission result.
     */
    private var pendingVideoExportTrackIds: Set<String>? = null
    /**
     * One launcher serves both kinds of pending export. Both fields are read and then reset before
     * anything runs, so a later result cannot replay an old request. If both kinds were pending at
     * once, only the finalized export runs, because the when stops at its first match, and the
     * track set is still discarded.
     */
    private val legacyGalleryPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val tracks = pendingVideoExportTrackIds
        pendingVideoExportTrackIds = null
        val finalizedVideo = pendingFinalizedVideoExport
        pendingFinalizedVideoExport = false
        when {
            finalizedVideo && granted -> recorderViewModel.exportFinalizedVideo()
            finalizedVideo -> recorderViewModel.reportError(
                "Без разрешения на хранилище Android не может сохранить MP4 в галерею"
            )
            tracks != null && granted -> recorderViewModel.exportSelectedVideo(tracks)
            tracks != null -> recorderViewModel.reportError(
                "Без разрешения на хранилище Android не может сохранить MP4 в галерею"
            )
        }
    }

    /**
     * Any device added or removed re-reads the device list, so input and output choices follow
     * headsets being plugged or unplugged. The callback is registered in onCreate and unregistered
     * in onDestroy.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            recorderViewModel.refreshAudioDevices()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            recorderViewModel.refreshAudioDevices()
        }
    }

    /**
     * The grants map holds only the permissions that were requested, so each result falls back to
     * checkSelfPermission. For example, if only CAMERA was asked because the microphone was
     * already granted, the map has no RECORD_AUDIO entry and audioGranted still becomes true
     * through hasPermission.
     */
    private val recordingPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val audioGranted = grants[Manifest.permission.RECORD_AUDIO] == true ||
                hasPermission(Manifest.permission.RECORD_AUDIO)
        recorderViewModel.setMicrophonePermission(audioGranted)
        val cameraGranted = grants[Manifest.permission.CAMERA] == true ||
                hasPermission(Manifest.permission.CAMERA)
        recorderViewModel.setCameraPermission(cameraGranted)
        // A request made with startOnGrant=false only updates the permission flags in the view
        // model and ends here.
        if (!startAfterPermission) return@registerForActivityResult
        startAfterPermission = false
        // The microphone is always required, and the camera only for VIDEO capture. When either is
        // refused, the prepared recording is cancelled before the error is shown.
        if (hasMicrophonePermission() &&
            (recorderViewModel.uiState.captureKind != CaptureKind.VIDEO ||
                    hasPermission(Manifest.permission.CAMERA))
        ) {
            startSelectedRecording()
        } else {
            recorderViewModel.cancelPreparedRecording()
            recorderViewModel.reportError("Для записи нужны разрешения микрофона и камеры")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appSettings = AppSettings(this)
        // This is the first use of the lazy diagnostics reporter. The launch is reported before
        // the audio callback and the UI are set up.
        diagnostics.reportLaunchAndInstallCrashHandler()
        usage.record(UsageName.APP_OPEN)
        // Passing null as the handler makes AudioManager deliver the callbacks on the main looper.
        getSystemService(AudioManager::class.java).registerAudioDeviceCallback(
            audioDeviceCallback,
            null,
        )

        setContent {
            VoiceTheme(recorderViewModel.uiState.themeMode) {
                // Plain remember keeps these values across recompositions but not across activity
                // recreation, so a new activity starts with the front camera in single-camera
                // mode. dualCameraMode begins false as well, which keeps the two in agreement.
                val cameraFacing = remember { mutableStateOf(CameraFacing.FRONT) }
                val frontAndRear = remember { mutableStateOf(false) }
                // Starts true when a project is already selected. The effect below re-syncs it on
                // every projectId change, and while it is false the screen shows the project
                // picker.
                var hasProjectDecision by remember {
                    mutableStateOf(recorderViewModel.uiState.projectId.isNotBlank())
                }
                LaunchedEffect(recorderViewModel.uiState.projectId) {
                    hasProjectDecision = recorderViewModel.uiState.projectId.isNotBlank()
                }
                val uiState = recorderViewModel.uiState
                // The effect runs on the first composition and again whenever keepScreenOn
                // changes, so the window flag always matches the setting.
                LaunchedEffect(uiState.keepScreenOn) {
                    if (uiState.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }

                // Null unless the capture kind is VIDEO and the camera permission is held. Without
                // a preview composable no CameraXVideoRecorder is ever created, so audio mode
                // never touches the camera.
                val cameraPreview: (@Composable () -> Unit)? =
                    if (recorderViewModel.uiState.captureKind == CaptureKind.VIDEO &&
                        recorderViewModel.uiState.hasCameraPermission
                    ) {
                        {
                            // Rebuild the preview views whenever the dual camera mode or the recording quality changes.
                            key(frontAndRear.value, recorderViewModel.uiState.videoOptions.quality) {
                                // The factory runs once for each key instance. It stacks one or
                                // two PreviewViews vertically and hands them to a new recorder.
                                // The trailing let discards the recorder and returns the layout as
                                // the view. With two previews, each has height 0 and weight 1f, so
                                // each gets half the height.
                                AndroidView(
                                    factory = { androidContext ->
                                        val firstPreview = PreviewView(androidContext)
                                        val secondPreview = PreviewView(androidContext)
                                            .takeIf { frontAndRear.value }
                                        val previewGroup = LinearLayout(androidContext).apply {
                                            orientation = LinearLayout.VERTICAL
                                            addView(
                                                firstPreview,
                                                LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                                    0,
                                                    1f,
                                                ),
                                            )
                                            secondPreview?.let {
                                                addView(
                                                    it,
                                                    LinearLayout.LayoutParams(
                                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                                        0,
                                                        1f,
                                                    ),
                                                )
                                            }
                                        }
                                        CameraXVideoRecorder(
                                            this@MainActivity,
                                            this@MainActivity,
                                            firstPreview,
                                            secondPreview,
                                            recorderViewModel.uiState.videoOptions.quality,
                                        ).also { recorder ->
                                            cameraRecorder?.release()
                                            cameraReady = false
                                            cameraRecorder = recorder
                                            // The bind is asynchronous. onReady marks the camera
                                            // usable and runs any start that was deferred. onError
                                            // clears readiness and any deferred start, then drops
                                            // from dual to single mode.
                                            recorder.bind(
                                                cameraFacing.value,
                                                frontAndRear.value,
                                                onReady = {
                                                    cameraReady = true
                                                    if (startAfterCameraReady) {
                                                        // The flag is cleared before calling start again, so
                                                        // if start defers once more it can set the flag anew
                                                        // without it being wiped afterwards.
                                                        startAfterCameraReady = false
                                                        startSelectedRecording()
                                                    }
                                                },
                                                onError = { message ->
                                                    cameraReady = false
                                                    startAfterCameraReady = false
                                                    recorderViewModel.reportError(message)
                                                    if (frontAndRear.value) {
                                                        // Changing frontAndRear changes the key above, so
                                                        // the preview is rebuilt with one PreviewView and a
                                                        // new single-camera recorder. dualCameraMode follows
                                                        // so the next take writes one file.
                                                        frontAndRear.value = false
                                                        dualCameraMode = false
                                                    }
                                                },
                                            )
                                        }.let { previewGroup }
                                    },
                                )
                            }
                            // Keyed on Unit and placed outside the key block, this disposes only
                            // when the whole preview leaves composition, for example on a switch
                            // to audio capture. Rebuilds inside the key are handled by the
                            // factory's own release call.
                            DisposableEffect(Unit) {
                                onDispose { cameraRecorder?.release() }
                            }
                        }
                    } else null

                // onRecord asks for missing permissions and starts recording once they are
                // granted. onRequestPermissions only asks. Recording controls and exports go
                // through activity methods because they also drive the service, the camera or
                // permission dialogs.
                VoiceRecorderScreen(
                    uiState = uiState,
                    onRecord = { requestRecordingPermissions(startOnGrant = true) },
                    onRequestPermissions = { requestRecordingPermissions(startOnGrant = false) },
                    onStartRecording = ::startSelectedRecording,
                    onStopRecording = ::stopSelectedRecording,
                    onPauseRecording = ::pauseSelectedRecording,
                    onResumeRecording = ::resumeSelectedRecording,
                    onDismissMessage = recorderViewModel::dismissMessage,
                    onRenameTrack = recorderViewModel::renameTrack,
                    onCaptureKindChange = recorderViewModel::setCaptureKind,
                    onTrackSelectedChange = recorderViewModel::selectTrack,
                    onCancelRecording = ::cancelSelectedRecording,
                    onSelectProject = recorderViewModel::selectProject,
                    onAudioInputSelected = recorderViewModel::selectAudioInput,
                    onMonitoringChange = recorderViewModel::setPlaybackDuringRecording,
                    onTrackVolumeChange = recorderViewModel::setTrackGain,
                    onToggleTrackMute = recorderViewModel::setTrackMuted,
                    onShare = ::exportAndShare,
                    onImport = { importFiles.launch(arrayOf("audio/*", "video/*", "image/*")) },
                    onDeleteTrack = recorderViewModel::deleteTrack,
                    onNewProject = recorderViewModel::createProject,
                    onExportVideo = ::exportVideoToGallery,
                    onMetronomeEnabledChange = recorderViewModel::setMetronome,
                    onExportFinalizedVideo = ::exportFinalizedVideoToGallery,
                    onStartMetronomePreview = recorderViewModel::toggleMetronomePreview,
                    onStopMetronomePreview = recorderViewModel::stopMetronomePreview,
                    onMetronomeTempoChange = recorderViewModel::setMetronome,
                    onRenderTimeline = recorderViewModel::renderTimeline,
                    onCountInChange = recorderViewModel::setCountInBars,
                    onCancelRendering = recorderViewModel::cancelRendering,
                    onLatencyOffsetChange = recorderViewModel::setOverdubCorrectionMillis,
                    onNoiseSuppressionChange = recorderViewModel::setNoiseSuppressionEnabled,
                    onInputGainChange = recorderViewModel::setInputGainDb,
                    onEchoCancellationChange = recorderViewModel::setEchoCancellationEnabled,
                    onOpenProject = recorderViewModel::selectProject,
                    onMoveTrack = recorderViewModel::reorderTracks,
                    onTrimTrack = recorderViewModel::commitTrim,
                    onDeleteProject = recorderViewModel::deleteProject,
                    onRenameProject = recorderViewModel::renameProject,
                    onTrackPanChange = recorderViewModel::setTrackPan,
                    onTrackFadesChange = recorderViewModel::setClipFade,
                    onTrackSoloChange = recorderViewModel::setTrackSolo,
                    onShiftTrack = recorderViewModel::moveTake,
                    onSplitTrack = recorderViewModel::splitSelectedTakeAt,
                    onTrackEffectChange = recorderViewModel::updateEffects,
                    onTrackReverbChange = recorderViewModel::updateEffects,
                    onAutoGainControlChange = recorderViewModel::setAutoGainControlEnabled,
                    onMetronomeInRecordingChange = recorderViewModel::setMetronomeInRecordingEnabled,
                    onTrackEqChange = recorderViewModel::updateEffects,
                    onTrackCompressionChange = recorderViewModel::updateEffects,
                    onTrackOffsetChange = recorderViewModel::moveSelectedTake,
                    onPlaybackDuringRecordingChange = recorderViewModel::setPlaybackDuringRecording,
                    onSeek = recorderViewModel::seekToTimeline,
                    onMasterVolumeChange = recorderViewModel::updateEffects,
                    onPlayTrack = recorderViewModel::toggleTimelinePlayback,
                    onTrackColorChange = recorderViewModel::setTrackColor,
                    onPlaybackSpeedChange = recorderViewModel::setClipSpeed,
                    onTimeSignatureChange = recorderViewModel::setMetronomePattern,
                    onRemoveImportFile = recorderViewModel::removeImportFile,
                    onPlaceImportFile = recorderViewModel::beginImport,
                    onConfirmImport = recorderViewModel::beginImport,
                    onTrackRegionChange = recorderViewModel::trimAndMoveClip,
                    onTrackLoopChange = recorderViewModel::setTrackLoop,
                    onExportFormatChange = recorderViewModel::setExportFormat,
                    onExportSampleRateChange = recorderViewModel::setExportSampleRate,
                    onExportNormalizationChange = recorderViewModel::setMasterSocialLoudnessEnabled,
                    onExportMixdown = recorderViewModel::exportTimelineMixdown,
                    onTakeNoteChange = recorderViewModel::setTakeNote,
                    onRestoreTrack = recorderViewModel::undoLastEdit,
                    onVideoTransformChange = recorderViewModel::updateVideoTransform,
                    onUndo = recorderViewModel::undoLastEdit,
                    onRedo = recorderViewModel::redoLastChange,
                    onVideoQualityChange = recorderViewModel::setVideoQuality,
                    onCancelExport = recorderViewModel::cancelExport,
                    onSelectVideoTrack = recorderViewModel::selectTake,
                    onVideoMirroredChange = recorderViewModel::setVideoMirrored,
                    onVideoCropChange = recorderViewModel::setVideoCrop,
                    onVideoAspectChange = recorderViewModel::setVideoAspect,
                    onVideoRotationChange = recorderViewModel::updateVideoTransform,
                    onVideoBackgroundBlurChange = recorderViewModel::setVideoBackgroundBlurEnabled,
                    onResetVideoEdits = recorderViewModel::resetVideoEdits,
                    onVideoSubtitlesChange = recorderViewModel::setVideoSubtitlesEnabled,
                    onVideoFilterChange = recorderViewModel::setVideoFilter,
                    onVideoTextOverlayChange = recorderViewModel::setVideoTextOverlay,
                    onMoveVideoTextOverlay = recorderViewModel::moveVideoTextOverlay,
                    onSendFeedback = recorderViewModel::sendFeedback,
                    onDiagnosticsChange = recorderViewModel::setDiagnosticsEnabled,
                    onUsageStatsChange = recorderViewModel::setUsageStatsEnabled,
                    onThemeModeChange = recorderViewModel::setThemeMode,
                    onKeepScreenOnChange = recorderViewModel::setKeepScreenOn,
                    onClearCache = recorderViewModel::freeStorage,
                    onOpenLink = {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://voice-recorder.example/")))
                    },
                    onLanguageChange = { language ->
                        if (language != appSettings.language) {
                            // The language is saved first so the recreated activity picks it up in
                            // attachBaseContext. Choosing the current language causes no
                            // recreation.
                            appSettings.language = language
                            recreate()
                        }
                    },
                    showProjectPicker = !hasProjectDecision,
                    cameraPreview = cameraPreview,
                    onSwitchCamera = {
                        if (!recorderViewModel.uiState.isCaptureStarting) {
                            // Camera switching is ignored while a capture is starting.
                            val nextFacing = if (cameraFacing.value == CameraFacing.FRONT) CameraFacing.BACK
                            else CameraFacing.FRONT
                            // Captured once, before any pause, so the switch callbacks that run
                            // later know whether to resume or stop the take.
                            val wasRecording = recorderViewModel.uiState.phase == RecorderPhase.RECORDING
                            runCatching {
                                // During a recording, audio is paused in the view model and then
                                // the video is paused. If the video pause fails, error throws into
                                // runCatching, and the failure path resumes both.
                                if (wasRecording) {
                                    recorderViewModel.pauseRecording()
                                    if (cameraRecorder?.pause() != true) {
                                        error("Не удалось приостановить видео для смены камеры")
                                    }
                                }
                                // switchCamera reports its outcome through the two callbacks. On
                                // success the facing is updated and audio resumes. On failure the
                                // audio for the video take is stopped and the message is shown.
                                val switched = cameraRecorder?.switchCamera(
                                    nextFacing,
                                    {
                                        cameraFacing.value = nextFacing
                                        diagnostics.report(DiagnosticEvent.CAMERA_SWITCH, 1)
                                        if (wasRecording) {
                                            recorderViewModel.resumeRecording()
                                        }
                                    },
                                    { message ->
                                        diagnostics.report(DiagnosticEvent.RECORD_ERROR, 21)
                                        if (wasRecording) {
                                            recorderViewModel.stopAudioForVideo()
                                        }
                                        recorderViewModel.reportError(message)
                                    },
                                ) == true
                                // Comparing with true turns a missing recorder (null) into false,
                                // which is then reported as a failure.
                                if (!switched) {
                                    error("Камера сейчас не может быть переключена")
                                }
                            }.onFailure { failure ->
                                diagnostics.report(DiagnosticEvent.RECORD_ERROR, 22)
                                // Each resume runs in its own runCatching, so a camera that cannot
                                // resume does not keep the audio paused.
                                if (wasRecording) {
                                    runCatching { cameraRecorder?.resume() }
                                    runCatching { recorderViewModel.resumeRecording() }
                                }
                                recorderViewModel.reportError(failure.message ?: "Не удалось переключить камеру")
                            }
                        }
                    },
                    dualCamera = frontAndRear.value,
                    onToggleDualCamera = {
                        if (!recorderViewModel.uiState.isCaptureStarting) {
                            // Flipping the Compose state changes the preview key, which rebuilds
                            // the previews and the recorder. The mirror field keeps file naming in
                            // line with the new mode.
                            frontAndRear.value = !frontAndRear.value
                            dualCameraMode = frontAndRear.value
                        }
                    },
                    cameraOverlay = null,
                    onRestoreProject = recorderViewModel::restoreProject,
                    onPermanentlyDeleteProject = recorderViewModel::permanentlyDeleteTrashedProject,
                    onCancelImport = recorderViewModel::cancelImport,
                    onSelectTrackForProcessing = recorderViewModel::selectTrackForProcessing,
                    onSelectMasterProcessing = recorderViewModel::selectMasterProcessing,
                    onApplySavedEffectsTemplate = recorderViewModel::applySavedEffectsTemplate,
                    onSaveCurrentEffectsAsTemplate = recorderViewModel::saveCurrentEffectsAsTemplate,
                    onRenameEffectsTemplate = recorderViewModel::renameEffectsTemplate,
                    onDeleteEffectsTemplate = recorderViewModel::deleteEffectsTemplate,
                    onCreateEmptyTrack = recorderViewModel::createEmptyTrack,
                    onTrackChannelModeChange = recorderViewModel::setTrackChannelMode,
                    onTrackEffectsEnabledChange = recorderViewModel::setTrackEffectsEnabled,
                    onPrepareRecording = recorderViewModel::prepareRecording,
                    onPlaceRecording = recorderViewModel::placeSelectedRecording,
                    onAudioOutputSelected = recorderViewModel::selectAudioOutput,
                    onCaptureChannelModeChange = recorderViewModel::selectCaptureChannelMode,
                    onAudioVideoOffsetChange = recorderViewModel::setAudioVideoOffsetMillis,
                    onMetronomeVolumeChange = recorderViewModel::setMetronomeVolume,
                    onDismissExportMessage = recorderViewModel::dismissExportMessage,
                    onSelectTake = recorderViewModel::selectTake,
                    onMoveClipToTrack = recorderViewModel::moveClipToTrack,
                    onTrimAndMoveClip = recorderViewModel::trimAndMoveClip,
                    onDuplicateClip = recorderViewModel::duplicateClip,
                    onDeleteClip = recorderViewModel::deleteClip,
                    onLinkClips = recorderViewModel::linkClips,
                    onUnlinkClip = recorderViewModel::unlinkClip,
                    onSetCrossfadeCurve = recorderViewModel::setCrossfadeCurve,
                    onSetSelectedTakeGain = recorderViewModel::setSelectedTakeGain,
                    onStopTimelinePlayback = recorderViewModel::stopTimelinePlayback,
                    onSetProcessedPreviewEnabled = recorderViewModel::setProcessedPreviewEnabled,
                    onTogglePlayback = recorderViewModel::togglePlayback,
                    onReportError = recorderViewModel::reportError,
                    onPadCommand = recorderViewModel::padCommand,
                    onUpdateVisualAdjustments = recorderViewModel::updateVisualAdjustments,
                    onPromoteVideoLayer = recorderViewModel::promoteVideoLayer,
                    onOpenFinalizationWorkspace = recorderViewModel::openFinalizationWorkspace,
                    onCloseFinalizationWorkspace = recorderViewModel::closeFinalizationWorkspace,
                    onUpdateExportFinalization = recorderViewModel::updateExportFinalization,
                    onToggleFinalizationPlayback = recorderViewModel::toggleFinalizationPlayback,
                    onSeekFinalization = recorderViewModel::seekFinalization,
                    onStopFinalizationPlayback = recorderViewModel::stopFinalizationPlayback,
                    // The preview engine is made only once the workspace's surface is there.
                    onFinalizationSurfaceReady = { surface, width, height -> recorderViewModel.previewEngine.attachSurface(surface, width, height) },
                    onFinalizationSurfaceDestroyed = { recorderViewModel.previewEngine.detachSurface() },
                    onUpdateMosaic = recorderViewModel::updateMosaic,
                    onSaveMosaicPreset = recorderViewModel::saveMosaicPreset,
                    onApplyMosaicPreset = recorderViewModel::applyMosaicPreset,
                    onDeleteMosaicPreset = recorderViewModel::deleteMosaicPreset,
                )
            }
        }
    }

    internal fun hasMicrophonePermission(): Boolean = hasPermission(Manifest.permission.RECORD_AUDIO)

    /**
     * Checks the current grant through ContextCompat. A permission the user revoked while away
     * reads as denied here.
     */
    internal fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Builds only the permissions that are still missing; the camera is asked for only in VIDEO
     * mode. For example, in audio mode with the microphone already granted the list is empty, so
     * recording starts at once when startOnGrant is true and nothing happens otherwise.
     */
    private fun requestRecordingPermissions(startOnGrant: Boolean) {
        val permissions = buildList {
            if (!hasPermission(Manifest.permission.RECORD_AUDIO)) add(Manifest.permission.RECORD_AUDIO)
            if (recorderViewModel.uiState.captureKind == CaptureKind.VIDEO &&
                !hasPermission(Manifest.permission.CAMERA)
            ) add(Manifest.permission.CAMERA)
        }
        if (permissions.isNotEmpty()) {
            // The start flag is stored only when a dialog actually opens, so a direct start never
            // leaves a stale flag behind.
            startAfterPermission = startOnGrant
            recordingPermissions.launch(permissions.toTypedArray())
        } else if (startOnGrant) {
            startSelectedRecording()
        }
    }

    /**
     * The guard makes repeated taps and the deferred calls from onReady or the permission callback
     * harmless once a start is under way, a timeline render runs or a recording is active. Audio
     * and video set different crash context values.
     */
    internal fun startSelectedRecording() {
        val state = recorderViewModel.uiState
        if (state.isCaptureStarting || state.isRenderingTimeline ||
            state.phase == RecorderPhase.RECORDING
        ) return
        diagnostics.setCrashContext(
            if (state.captureKind == CaptureKind.AUDIO) 11
            else 12
        )
        if (recorderViewModel.uiState.captureKind == CaptureKind.AUDIO) {
            // The foreground service is started before the view model records. If it cannot start,
            // the method returns without touching recording state, and onStartFailed stops the
            // service again if the view model's start fails.
            if (!AudioCaptureForegroundService.start(this)) {
                recorderViewModel.reportError("Android не смог включить фоновую аудиозапись")
                return
            }
            recorderViewModel.startRecording(
                onStartFailed = { AudioCaptureForegroundService.stop(this) },
                onStopRequested = ::stopSelectedRecording,
            )
            return
        }
        // Video needs a recorder whose bind has reported ready. Otherwise the start is deferred
        // and replayed from onReady.
        val recorder = cameraRecorder?.takeIf { cameraReady }
        if (recorder == null) {
            startAfterCameraReady = true
            return
        }
        // getExternalFilesDir returns null when shared storage is not available, and in that case
        // the files go to an internal videos folder.
        val destinationDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: File(filesDir, "videos")
        val timestamp = System.currentTimeMillis()
        // With timestamp 1000, dual mode gives take-1000-front.mp4 and then take-1000-back.mp4, in
        // the order passed to recorder.start. Single mode gives take-1000.mp4.
        val destinations = if (dualCameraMode) {
            listOf(
                File(destinationDir, "take-$timestamp-front.mp4"),
                File(destinationDir, "take-$timestamp-back.mp4"),
            )
        } else {
            listOf(File(destinationDir, "take-$timestamp.mp4"))
        }
        try {
            // The camera starts only from onPrepared, after the view model has prepared its side.
            // The recorder's completion callback hands the files and any error to
            // completeVideoRecording. A synchronous throw cancels the prepared recording so the
            // view model does not stay half started.
            recorderViewModel.startRecording(
                onPrepared = {
                    recorder.start(destinations) { file, error ->
                        recorderViewModel.completeVideoRecording(file, error)
                    }
                },
                onStartFailed = { recorder.stop() },
                onStopRequested = ::stopSelectedRecording,
            )
        } catch (error: Throwable) {
            recorderViewModel.cancelPreparedRecording()
            recorderViewModel.reportError(error.message ?: "Не удалось начать видеозапись")
        }
    }

    internal fun stopSelectedRecording() {
        diagnostics.setCrashContext(13)
        try {
            // Audio is stopped in the view model before the service is stopped. For video, the
            // audio side is stopped first, then the camera.
            if (recorderViewModel.uiState.captureKind == CaptureKind.AUDIO) {
                recorderViewModel.stopRecording()
                AudioCaptureForegroundService.stop(this)
            } else {
                recorderViewModel.stopAudioForVideo()
                // When the camera cannot stop, or no recorder exists, completion is reported with
                // no files and an error, so the view model still finishes the take.
                if (cameraRecorder?.stop() != true) {
                    recorderViewModel.completeVideoRecording(
                        emptyList(),
                        "Видео остановилось раньше аудиодорожки",
                    )
                }
            }
        } catch (error: Throwable) {
            recorderViewModel.reportError(error.message ?: "Не удалось завершить запись")
        }
    }

    /**
     * Both deferred-start flags are cleared first, so a late permission result or camera onReady
     * cannot start a recording after the user cancelled.
     */
    internal fun cancelSelectedRecording() {
        diagnostics.setCrashContext(14)
        startAfterPermission = false
        startAfterCameraReady = false
        if (recorderViewModel.uiState.captureKind == CaptureKind.VIDEO) {
            cameraRecorder?.cancel()
        } else {
            AudioCaptureForegroundService.stop(this)
        }
        recorderViewModel.cancelPreparedRecording()
    }

    /**
     * Audio is paused before video. If the video pause fails, the audio stays paused and the error
     * is shown.
     */
    internal fun pauseSelectedRecording() { try {
        recorderViewModel.pauseRecording()
        if (recorderViewModel.uiState.captureKind == CaptureKind.VIDEO &&
            cameraRecorder?.pause() != true
        ) {
            error("Видео не удалось поставить на паузу")
        }
    } catch (error: Throwable) {
        recorderViewModel.reportError(error.message ?: "Не удалось поставить запись на паузу")
    } }

    /**
     * Video is resumed before audio. If the camera cannot resume, the audio is not resumed either,
     * and the error is reported.
     */
    internal fun resumeSelectedRecording(): Unit = try {
        if (recorderViewModel.uiState.captureKind == CaptureKind.VIDEO &&
            cameraRecorder?.resume() != true
        ) {
            error("Видео не удалось продолжить")
        }
        recorderViewModel.resumeRecording()
    } catch (error: Throwable) {
        recorderViewModel.reportError(error.message ?: "Не удалось продолжить запись")
    }

    /**
     * On API 28 and below without the storage grant, the track ids are kept and the permission
     * dialog opens. The launcher callback then finishes the export or reports the refusal.
     */
    internal fun exportVideoToGallery(trackIds: Set<String>) {
        // Scoped Gallery writes need no storage permission on API 29+.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            pendingVideoExportTrackIds = trackIds.toSet()
            legacyGalleryPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            recorderViewModel.exportSelectedVideo(trackIds)
        }
    }

    /**
     * Declared after the launcher that uses it. This is safe because the launcher callback can run
     * only after construction has finished.
     */
    private var pendingFinalizedVideoExport = false

    /**
     * Follows the same permission path as exportVideoToGallery, but marks a finalized export
     * instead of storing track ids.
     */
    internal fun exportFinalizedVideoToGallery() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            pendingFinalizedVideoExport = true
            legacyGalleryPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else recorderViewModel.exportFinalizedVideo()
    }

    /**
     * The view model exports the selected tracks and calls shareFile with the resulting file.
     */
    internal fun exportAndShare(trackIds: Set<String>) {
        recorderViewModel.exportSelected(trackIds, ::shareFile)
    }

    internal fun shareFile(file: File) {
        // The authority must match a FileProvider declared for this package, and getUriForFile
        // throws if the file lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            // Files ending in mp4 (any case) are sent as video/mp4, and every other file as
            // audio/wav. The read grant lets the chosen app open the content URI.
            type = if (file.extension.equals("mp4", true)) "video/mp4" else "audio/wav"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "Сохранить или отправить WAV"))
    }

    override fun onResume() {
        super.onResume()
        // Permission state is read again on every resume, because grants can change while the
        // activity is not shown.
        syncPermissions()
        // Clear the crash context unless a recording is still running.
        if (recorderViewModel.uiState.phase != RecorderPhase.RECORDING) {
            diagnostics.setCrashContext(0)
        }
    }

    override fun onStop() {
        // The metronome preview is stopped whenever the activity leaves the foreground.
        recorderViewModel.stopMetronomePreview()
        // Keep a capture context while audio recording continues in the background.
        val activeAudio = recorderViewModel.uiState.captureKind == CaptureKind.AUDIO &&
                recorderViewModel.uiState.phase == RecorderPhase.RECORDING
        diagnostics.setCrashContext(
            if (activeAudio) 15
            else 0
        )
        // Reports the move to the background and asks both reporters to flush, since the process
        // can be stopped while it is not visible. super.onStop runs last.
        diagnostics.report(DiagnosticEvent.APP_BACKGROUND)
        diagnostics.flushSoon()
        usage.flushSoon()
        super.onStop()
    }

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so every resource this activity loads uses the language saved
        // in AppSettings. The recreate() after a language change relies on this.
        super.attachBaseContext(AppSettings.localizedContext(newBase))
    }

    override fun onDestroy() {
        // Unregistering mirrors the registration in onCreate. Releasing the recorder frees the
        // cameras, even during the recreate() for a language change, while the view model lives
        // on.
        getSystemService(AudioManager::class.java).unregisterAudioDeviceCallback(audioDeviceCallback)
        cameraRecorder?.release()
        super.onDestroy()
    }
}
