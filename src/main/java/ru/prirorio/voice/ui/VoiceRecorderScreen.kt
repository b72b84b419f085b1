/*
 * Draws the recorder's whole Compose UI from one RecorderUiState and sends every user action out
 * through the callbacks it is given, holding no project data of its own. VoiceRecorderScreen picks
 * one of four views in a fixed order (loading, project list, finalization workspace, studio), then
 * layers the mosaic controls, the recording sheet and the dialogs above that view. Which view and
 * which overlays appear is decided by three saveable flags kept in VoiceRecorderScreen
 * (projectsOpen, finalizing, mosaicOpen), by the open panel kept in Studio, and by fields of
 * uiState. Studio stacks a header, a preview box, transport buttons, a weighted area and a tool
 * rail, with the sizes taken from StudioLayoutPolicy for the current width. The weighted area
 * shows either the timeline or one panel at a time through PanelSheet. ProjectPicker and
 * ChoiceDialog keep their dialog steps in plain remember state.
 */
package ru.prirorio.voice.ui

import android.view.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.prirorio.voice.AppLanguage
import ru.prirorio.voice.R
import ru.prirorio.voice.capture.CaptureChannelMode
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.pad.PadCommand
import ru.prirorio.voice.export.ExportFinalizationSettings
import ru.prirorio.voice.project.FadeCurve
import ru.prirorio.voice.project.FadeEdge
import ru.prirorio.voice.project.ImportPlacement
import ru.prirorio.voice.project.TrackChannelMode
import ru.prirorio.voice.project.TrackKind
import ru.prirorio.voice.project.VisualAdjustments
import ru.prirorio.voice.project.VideoMosaic

/**
 * The main screen. It shows the loading view until the view model has a project list or a
 * project, then either the project picker or the studio, and any pending message on top.
 * Callbacks that no control of this screen calls yet are accepted and left unused.
 */
@Composable
fun VoiceRecorderScreen(
    uiState: RecorderUiState,
    onRecord: () -> Unit,
    onRequestPermissions: () -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onPauseRecording: () -> Unit,
    onResumeRecording: () -> Unit,
    onDismissMessage: () -> Unit,
    onRenameTrack: (String, String) -> Unit,
    onCaptureKindChange: (CaptureKind) -> Unit,
    onTrackSelectedChange: (String) -> Unit,
    onCancelRecording: () -> Unit,
    onSelectProject: (String) -> Unit,
    onAudioInputSelected: (Int?) -> Unit,
    onMonitoringChange: (Boolean) -> Unit,
    onTrackVolumeChange: (String, Float) -> Unit,
    onToggleTrackMute: (String, Boolean) -> Unit,
    onShare: (Set<String>) -> Unit,
    onImport: () -> Unit,
    onDeleteTrack: (String, Boolean) -> Unit,
    onNewProject: (String) -> Unit,
    onExportVideo: (Set<String>) -> Unit,
    onMetronomeEnabledChange: (Boolean, Int) -> Unit,
    onExportFinalizedVideo: () -> Unit,
    onStartMetronomePreview: () -> Unit,
    onStopMetronomePreview: () -> Unit,
    onMetronomeTempoChange: (Boolean, Int) -> Unit,
    onRenderTimeline: () -> Unit,
    onCountInChange: (Int) -> Unit,
    onCancelRendering: () -> Unit,
    onLatencyOffsetChange: (Int) -> Unit,
    onNoiseSuppressionChange: (Boolean) -> Unit,
    onInputGainChange: (Float) -> Unit,
    onEchoCancellationChange: (Boolean) -> Unit,
    onOpenProject: (String) -> Unit,
    onMoveTrack: (TrackKind, List<String>) -> Unit,
    onTrimTrack: (Long, Long) -> Unit,
    onDeleteProject: (String) -> Unit,
    onRenameProject: (String, String) -> Unit,
    onTrackPanChange: (String, Float) -> Unit,
    onTrackFadesChange: (String, FadeEdge, Long, FadeCurve) -> Unit,
    onTrackSoloChange: (String, Boolean) -> Unit,
    onShiftTrack: (String, Long) -> Unit,
    onSplitTrack: (Long) -> Unit,
    onTrackEffectChange: (EffectSettings) -> Unit,
    onTrackReverbChange: (EffectSettings) -> Unit,
    onAutoGainControlChange: (Boolean) -> Unit,
    onMetronomeInRecordingChange: (Boolean) -> Unit,
    onTrackEqChange: (EffectSettings) -> Unit,
    onTrackCompressionChange: (EffectSettings) -> Unit,
    onTrackOffsetChange: (Long) -> Unit,
    onPlaybackDuringRecordingChange: (Boolean) -> Unit,
    onSeek: (Long) -> Unit,
    onMasterVolumeChange: (EffectSettings) -> Unit,
    onPlayTrack: () -> Unit,
    onTrackColorChange: (String, Int) -> Unit,
    onPlaybackSpeedChange: (String, Float) -> Unit,
    onTimeSignatureChange: (Int, Int, List<Boolean>) -> Unit,
    onRemoveImportFile: (Int) -> Unit,
    onPlaceImportFile: (ImportPlacement) -> Unit,
    onConfirmImport: (ImportPlacement) -> Unit,
    onTrackRegionChange: (String, Long, Long, Long) -> Unit,
    onTrackLoopChange: (Boolean) -> Unit,
    onExportFormatChange: (Int) -> Unit,
    onExportSampleRateChange: (Int) -> Unit,
    onExportNormalizationChange: (Boolean) -> Unit,
    onExportMixdown: () -> Unit,
    onTakeNoteChange: (String) -> Unit,
    onRestoreTrack: () -> Unit,
    onVideoTransformChange: (String, Float, Float, Float, Float) -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onVideoQualityChange: (String) -> Unit,
    onCancelExport: () -> Unit,
    onSelectVideoTrack: (String) -> Unit,
    onVideoMirroredChange: (Boolean) -> Unit,
    onVideoCropChange: (Boolean) -> Unit,
    onVideoAspectChange: (String) -> Unit,
    onVideoRotationChange: (String, Float, Float, Float, Float) -> Unit,
    onVideoBackgroundBlurChange: (Boolean) -> Unit,
    onResetVideoEdits: () -> Unit,
    onVideoSubtitlesChange: (Boolean) -> Unit,
    onVideoFilterChange: (String) -> Unit,
    onVideoTextOverlayChange: (String) -> Unit,
    onMoveVideoTextOverlay: (Float, Float) -> Unit,
    onSendFeedback: (String) -> Unit,
    onDiagnosticsChange: (Boolean) -> Unit,
    onUsageStatsChange: (Boolean) -> Unit,
    onThemeModeChange: (String) -> Unit,
    onKeepScreenOnChange: (Boolean) -> Unit,
    onClearCache: () -> Unit,
    onOpenLink: () -> Unit,
    onLanguageChange: (AppLanguage) -> Unit,
    showProjectPicker: Boolean,
    cameraPreview: (@Composable () -> Unit)?,
    onSwitchCamera: () -> Unit,
    dualCamera: Boolean,
    onToggleDualCamera: () -> Unit,
    cameraOverlay: (@Composable () -> Unit)?,
    onRestoreProject: (String) -> Unit,
    onPermanentlyDeleteProject: (String) -> Unit,
    onCancelImport: () -> Unit,
    onSelectTrackForProcessing: (String) -> Boolean,
    onSelectMasterProcessing: (Boolean) -> Unit,
    onApplySavedEffectsTemplate: (String) -> Unit,
    onSaveCurrentEffectsAsTemplate: (String) -> Unit,
    onRenameEffectsTemplate: (String, String) -> Unit,
    onDeleteEffectsTemplate: (String) -> Unit,
    onCreateEmptyTrack: (TrackKind) -> Unit,
    onTrackChannelModeChange: (TrackChannelMode) -> Unit,
    onTrackEffectsEnabledChange: (String, Boolean) -> Unit,
    onPrepareRecording: (CaptureKind, Long) -> Unit,
    onPlaceRecording: (Boolean) -> Unit,
    onAudioOutputSelected: (Int?) -> Unit,
    onCaptureChannelModeChange: (CaptureChannelMode) -> Unit,
    onAudioVideoOffsetChange: (Long) -> Unit,
    onMetronomeVolumeChange: (Int) -> Unit,
    onDismissExportMessage: () -> Unit,
    onSelectTake: (String) -> Unit,
    onMoveClipToTrack: (String, String, Long) -> Unit,
    onTrimAndMoveClip: (String, Long, Long, Long) -> Unit,
    onDuplicateClip: (String) -> Unit,
    onDeleteClip: (String, Boolean) -> Unit,
    onLinkClips: (String, String) -> Unit,
    onUnlinkClip: (String) -> Unit,
    onSetCrossfadeCurve: (String, String, FadeCurve) -> Unit,
    onSetSelectedTakeGain: (Float) -> Unit,
    onStopTimelinePlayback: () -> Unit,
    onSetProcessedPreviewEnabled: (Boolean) -> Unit,
    onTogglePlayback: () -> Unit,
    onReportError: (String) -> Unit,
    onPadCommand: (PadCommand) -> Unit,
    onUpdateVisualAdjustments: (String, VisualAdjustments) -> Unit,
    onPromoteVideoLayer: (String) -> Unit,
    onOpenFinalizationWorkspace: () -> Unit,
    onCloseFinalizationWorkspace: () -> Unit,
    onUpdateExportFinalization: (ExportFinalizationSettings) -> Unit,
    onToggleFinalizationPlayback: (Long) -> Unit,
    onSeekFinalization: (Long) -> Unit,
    onStopFinalizationPlayback: () -> Unit,
    onFinalizationSurfaceReady: (Surface, Int, Int) -> Unit,
    onFinalizationSurfaceDestroyed: (Surface) -> Unit,
    onUpdateMosaic: (VideoMosaic?) -> Unit,
    onSaveMosaicPreset: (String) -> Unit,
    onApplyMosaicPreset: (String) -> Unit,
    onDeleteMosaicPreset: (String) -> Unit,
) {
    // The project list opened again from the studio; choosing or creating a project closes it.
    var projectsOpen by rememberSaveable { mutableStateOf(false) }
    // The finalization workspace, opened from the export panel, stands in for the studio until "Назад к монтажу".
    var finalizing by rememberSaveable { mutableStateOf(false) }
    // Opened by the header's layout button and closed only by MosaicControls' onClose. Opening a
    // project list does not clear it, so the controls come back once that list closes.
    var mosaicOpen by rememberSaveable { mutableStateOf(false) }
    // Everything inside this Surface is laid out within the safe drawing area. The dialogs further
    // down are composed outside it.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            // The branches are checked in order, so the first match wins. For example, with
            // showProjectPicker and finalizing both true, the picker shows while finalizing stays
            // true, and the workspace returns when the picker goes away. Loading is chosen only
            // when there are no projects and projectId is blank. An empty list with a set
            // projectId falls through to the later branches.
            when {
                // The padding keeps the loading indicator away from the edges, centred on screen.
                uiState.projects.isEmpty() && uiState.projectId.isBlank() ->
                    Box(modifier = Modifier.fillMaxSize().padding(36.dp), contentAlignment = Alignment.Center) {
                        StudioMusicLoading("Загружаем Magic Voice", null)
                    }
                // The create and open lambdas clear projectsOpen before calling back, so the list
                // closes unless showProjectPicker keeps it up. Rename, delete, restore, purge and
                // cache clearing leave the list open.
                showProjectPicker || projectsOpen -> ProjectPicker(
                    uiState,
                    { name -> projectsOpen = false; onNewProject(name) },
                    { id -> projectsOpen = false; onOpenProject(id) },
                    onRenameProject, onDeleteProject, onRestoreProject, onPermanentlyDeleteProject, onClearCache,
                )
                // The back action clears finalizing before calling onCloseFinalizationWorkspace,
                // so the studio branch is chosen on the next composition.
                finalizing -> ExportFinalizationScreen(
                    uiState, { finalizing = false; onCloseFinalizationWorkspace() }, onOpenFinalizationWorkspace, onExportFinalizedVideo,
                    onUpdateExportFinalization, onToggleFinalizationPlayback, onSeekFinalization, onStopFinalizationPlayback,
                    onFinalizationSurfaceReady, onFinalizationSurfaceDestroyed,
                )
                else -> Studio(
                    uiState, cameraPreview, {
                        // Built lazily as the preview slot of Studio and composed inside its
                        // preview box. The video callbacks are bundled into VideoLayerActions, and
                        // the timeline callbacks below are bundled into TimelineActions.
                        VideoPreviewArea(
                            uiState, cameraPreview, cameraOverlay, onSwitchCamera, dualCamera, onToggleDualCamera,
                            VideoLayerActions(
                                onVideoTransformChange, onVideoRotationChange, onUpdateVisualAdjustments, onResetVideoEdits,
                                onPromoteVideoLayer, onSelectVideoTrack, onVideoFilterChange, onVideoMirroredChange, onVideoCropChange,
                                onVideoAspectChange, onVideoBackgroundBlurChange, onVideoTextOverlayChange, onMoveVideoTextOverlay, onVideoQualityChange,
                                onVideoSubtitlesChange,
                            ),
                        )
                    }, onUndo, onRedo, onPlayTrack, { onPrepareRecording(uiState.captureKind, uiState.playbackPositionMillis) }, onSplitTrack,
                    { projectsOpen = true }, onImport, onSeek, onStopTimelinePlayback,
                    onOpenMosaic = { mosaicOpen = true },
                    timeline = {
                        TimelineSurface(
                            uiState,
                            TimelineActions(
                                onSeek, onSelectTake, onTrackSelectedChange, onShiftTrack, onMoveClipToTrack, onTrimTrack,
                                onTrimAndMoveClip, onTrackOffsetChange, onTogglePlayback, onDuplicateClip, onDeleteClip, onLinkClips,
                                onUnlinkClip, onPlaybackSpeedChange, onTrackFadesChange, onSetCrossfadeCurve, onSetSelectedTakeGain,
                                onSetProcessedPreviewEnabled, onReportError, onTrackRegionChange, onTrackLoopChange, onTakeNoteChange,
                            ),
                        )
                    },
                ) { panel ->
                    // Each panel's controls.
                    when (panel) {
                        // ProcessingPanel also receives a builder that takes a back action and
                        // shows PadControls with it, so the pad controls live inside the
                        // processing panel.
                        StudioPanel.PROCESS -> ProcessingPanel(
                            uiState, onSelectTrackForProcessing, onTrackEffectChange, onTrackEqChange, onTrackReverbChange,
                            onTrackCompressionChange, onApplySavedEffectsTemplate, onSaveCurrentEffectsAsTemplate,
                            onRenameEffectsTemplate, onDeleteEffectsTemplate,
                        ) { back -> PadControls(uiState, onPadCommand, onTrackSelectedChange, onSelectTake, back) }
                        // The master panel shares onExportNormalizationChange with nothing else on
                        // this screen; it is the only place normalization is changed.
                        StudioPanel.MASTER -> MasterPanel(uiState, onSelectMasterProcessing, onMasterVolumeChange, onExportNormalizationChange)
                        // The mixer panel gets every per-track callback, including create,
                        // restore, move and delete.
                        StudioPanel.VOLUME -> MixerPanel(
                            uiState, onTrackSelectedChange, onTrackVolumeChange, onToggleTrackMute, onTrackSoloChange,
                            onTrackPanChange, onTrackColorChange, onTrackChannelModeChange, onTrackEffectsEnabledChange,
                            onRenameTrack, onDeleteTrack, onMoveTrack, onCreateEmptyTrack, onRestoreTrack,
                        )
                        // Recording toggles such as count-in, gain and the voice-processing
                        // switches travel together in RecordingOptionActions, beside the device
                        // and metronome callbacks.
                        StudioPanel.CAPTURE -> CapturePanel(
                            uiState, onCaptureKindChange, onAudioInputSelected, onCaptureChannelModeChange, onAudioOutputSelected,
                            onLatencyOffsetChange, onAudioVideoOffsetChange, onMetronomeEnabledChange, onMetronomeVolumeChange,
                            onStartMetronomePreview, onStopMetronomePreview, onTimeSignatureChange,
                            RecordingOptionActions(
                                onPlaybackDuringRecordingChange, onMetronomeInRecordingChange, onCountInChange, onInputGainChange,
                                onNoiseSuppressionChange, onEchoCancellationChange, onAutoGainControlChange,
                            ),
                        )
                        // The trailing action sets finalizing before calling
                        // onOpenFinalizationWorkspace. The when above then picks the workspace, so
                        // Studio leaves composition. Its remembered open panel is dropped, and it
                        // returns showing the timeline.
                        StudioPanel.EXPORT -> ExportPanel(
                            uiState, onShare, onRenderTimeline, onExportMixdown, onExportVideo, onExportFormatChange, onExportSampleRateChange,
                        ) { finalizing = true; onOpenFinalizationWorkspace() }
                        // Settings shares onClearCache with the project list, so both reach the
                        // same storage cleanup.
                        StudioPanel.SETTINGS -> SettingsPanel(
                            uiState, onLanguageChange, onDiagnosticsChange, onUsageStatsChange, onThemeModeChange, onKeepScreenOnChange,
                            onSendFeedback, onClearCache, onOpenLink,
                        )
                        else -> Unit
                    }
                }
            }
            // Composed after the main when, so it lies above whichever view is showing. It is
            // pinned to the bottom of the safe area, and it checks only the two project-list
            // flags.
            if (!showProjectPicker && !projectsOpen && mosaicOpen) {
                MosaicControls(
                    uiState, onUpdateMosaic, onSaveMosaicPreset, onApplyMosaicPreset, onDeleteMosaicPreset,
                    onClose = { mosaicOpen = false }, modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
            // The record button prepares a draft; the sheet over the studio starts and runs the take.
            if (!showProjectPicker && uiState.recordingDraft != null) {
                // Shown whenever a draft exists and the view model is not forcing the picker.
                // Unlike the mosaic controls, it does not check projectsOpen.
                RecordingSheet(
                    uiState, onPlaceRecording, onRecord, onPauseRecording, onResumeRecording, onStopRecording, onCancelRecording,
                    Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }
    // Shown while files are chosen for import or an import is still running. It is not tied to the
    // picker flags, so it can appear over any view.
    if (uiState.importSelectionCount > 0 || uiState.isImporting) ImportDialog(uiState, onPlaceImportFile, onConfirmImport, onCancelImport, onRemoveImportFile)
    // At most one message shows at a time. An error takes precedence over a recovery note, which
    // takes precedence over a storage cleanup note. For example, with both an error and a recovery
    // note set, only the error shows, and the recovery note appears once errorMessage is null.
    val message = uiState.errorMessage ?: uiState.recoveryMessage ?: uiState.storageCleanupMessage
    if (message != null) {
        // The button and a tap outside both call onDismissMessage, so the view model decides which
        // message is cleared.
        AlertDialog(
            onDismissRequest = onDismissMessage,
            confirmButton = { TextButton(onClick = onDismissMessage) { Text("Хорошо") } },
            text = { Text(message) },
        )
    }
    // Always composed; ExportDialogs reads uiState itself to decide what, if anything, to show.
    ExportDialogs(uiState, onCancelExport, onCancelRendering, onDismissExportMessage)
}

/**
 * Lists the projects and the trash and runs the dialogs for creating, renaming, deleting, purging
 * and freeing space. Its dialog state uses plain remember, so an open dialog closes when the
 * activity is recreated.
 */
@Composable
private fun ProjectPicker(
    uiState: RecorderUiState,
    onNewProject: (String) -> Unit,
    onOpenProject: (String) -> Unit,
    onRenameProject: (String, String) -> Unit,
    onDeleteProject: (String) -> Unit,
    onRestoreProject: (String) -> Unit,
    onPermanentlyDeleteProject: (String) -> Unit,
    onClearCache: () -> Unit,
) {
    // True while the new-project name dialog is open.
    var creating by remember { mutableStateOf(false) }
    // True while the free-space confirmation is open.
    var freeingSpace by remember { mutableStateOf(false) }
    // The project whose action dialog is open. Choosing an action nulls this before setting
    // renaming or deleting, so only one of these dialogs shows at a time.
    var actionsFor by remember { mutableStateOf<ProjectUi?>(null) }
    var renaming by remember { mutableStateOf<ProjectUi?>(null) }
    var deleting by remember { mutableStateOf<ProjectUi?>(null) }
    // Holds a trash entry, not a live project, and feeds only the permanent-delete confirmation.
    var purging by remember { mutableStateOf<TrashProjectUi?>(null) }

    // The project list takes all the height left over, which keeps the free-space button at the
    // bottom below the scrolling list.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Проекты", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            Button(onClick = { creating = true }) {
                Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(5.dp))
                Text("Новый проект", fontSize = 12.sp)
            }
        }
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by id so row state follows a project when the list reorders. Tapping the row
            // opens the project, while the more button handles its own click.
            items(uiState.projects, key = { it.id }) { project ->
                Surface(
                    color = if (project.isCurrent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth().clickable { onOpenProject(project.id) },
                ) {
                    // The detail line shows the project's take count.
                    ListRow(project.name, "Записей: ${project.takeCount}") {
                        // The more button only records the project, and the action dialog below is
                        // drawn from that state.
                        IconButton(onClick = { actionsFor = project }) {
                            Icon(Icons.Rounded.MoreVert, contentDescription = "Действия с проектом")
                        }
                    }
                }
            }
            // The trash heading appears only when there is at least one trashed project.
            if (uiState.trashProjects.isNotEmpty()) {
                item { Text("Корзина", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp)) }
            }
            // Trash keys carry the "trash-" prefix, so an id present in both lists still gives
            // unique LazyColumn keys, which the lazy list requires.
            items(uiState.trashProjects, key = { "trash-" + it.id }) { project ->
                ListRow(project.name, "Записей: ${project.takeCount} · удалится через ${project.daysRemaining} дн.") {
                    // Icon-only actions carry their own contentDescription: nothing else labels them.
                    IconButton(onClick = { onRestoreProject(project.id) }) {
                        // Restoring happens immediately, with no confirmation.
                        Icon(Icons.Rounded.Restore, contentDescription = "Восстановить")
                    }
                    // Permanent deletion goes through the purging confirmation first.
                    IconButton(onClick = { purging = project }) {
                        // The studioPlayhead tint is the same colour used for the record button
                        // and the delete action.
                        Icon(Icons.Rounded.DeleteForever, contentDescription = "Удалить окончательно", tint = studioPlayhead)
                    }
                }
            }
        }
        // The button is disabled while isCleaningStorage is true, so a cleanup cannot be started
        // again while one is in progress.
        TextButton(onClick = { freeingSpace = true }, enabled = !uiState.isCleaningStorage) {
            Text("Освободить место")
        }
    }

    // The confirm button leads to rename and the dismiss button leads to delete. A tap outside
    // only closes the dialog.
    actionsFor?.let { project ->
        AlertDialog(
            onDismissRequest = { actionsFor = null },
            title = { Text("Действия с проектом") },
            text = { Text(project.name) },
            confirmButton = { TextButton(onClick = { actionsFor = null; renaming = project }) { Text("Переименовать") } },
            dismissButton = {
                TextButton(onClick = { actionsFor = null; deleting = project }) { Text("Удалить", color = studioPlayhead) }
            },
        )
    }
    // Passing an empty initialName turns on the name field, so Create stays disabled until
    // something non-blank is typed.
    if (creating) {
        ChoiceDialog("Новый проект", null, "Создать", initialName = "", onDismiss = { creating = false }) {
            creating = false
            onNewProject(it)
        }
    }
    // The name field starts with the current project name. Whatever comes back is already trimmed
    // by ChoiceDialog.
    renaming?.let { project ->
        ChoiceDialog("Переименовать", null, "Сохранить", initialName = project.name, onDismiss = { renaming = null }) {
            renaming = null
            onRenameProject(project.id, it)
        }
    }
    // With no initialName, the dialog shows the project name as its text and Delete is always
    // enabled. The string handed to the confirm lambda is ignored.
    deleting?.let { project ->
        ChoiceDialog("Удалить проект?", project.name, "Удалить", onDismiss = { deleting = null }) {
            deleting = null
            onDeleteProject(project.id)
        }
    }
    // Same pattern as deleting, but it calls onPermanentlyDeleteProject for the trash entry.
    purging?.let { project ->
        ChoiceDialog("Удалить окончательно?", project.name, "Удалить", onDismiss = { purging = null }) {
            purging = null
            onPermanentlyDeleteProject(project.id)
        }
    }
    // Both buttons close the dialog, and only confirm goes on to onClearCache.
    if (freeingSpace) FreeStorageDialog({ freeingSpace = false }) { freeingSpace = false; onClearCache() }
}

/** Asks before freeing storage, from the project list or the settings. */
@Composable
internal fun FreeStorageDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // This text promises the cleanup rules; keep it in line with what the cleanup removes.
    ChoiceDialog(
        "Безопасно освободить место?",
        "Будут удалены кэш предпросмотра, проекты из корзины старше 7 дней и файлы, которые больше не используются ни одним проектом. Готовые экспорты и свежая корзина останутся. Отменить уже сделанное удаление фрагментов после очистки будет нельзя.",
        "Освободить",
        onDismiss = onDismiss,
    ) { onConfirm() }
}

/** A project or trash row: name, a muted detail line, and trailing actions. */
@Composable
private fun ListRow(name: String, detail: String, actions: @Composable () -> Unit) {
    // The name stays on one line with an ellipsis. The detail line has no line limit, so long
    // trash details can wrap.
    Row(modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = studioTextMuted)
        }
        actions()
    }
}

/**
 * A confirm dialog with "Отмена". With an initialName it asks for a name ("Название") and
 * confirms only a non-blank one, trimmed.
 */
@Composable
internal fun ChoiceDialog(
    title: String,
    text: String?,
    confirmLabel: String,
    initialName: String? = null,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Seeded once from initialName. Because this remember has no key, a later change to
    // initialName does not reset text the user has typed. Each dialog is newly composed when
    // opened, so it starts from the current name.
    var name by remember { mutableStateOf(initialName.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            if (initialName == null) Text(text.orEmpty())
            else OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Название") }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = initialName == null || name.isNotBlank()) {
                Text(confirmLabel)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Stacks a header, a preview box, transport buttons, a weighted area and a tool rail. The preview
 * box, transport row and tool rail take their heights from StudioLayoutPolicy, and the weighted
 * area gets what is left.
 */
@Composable
private fun Studio(
    uiState: RecorderUiState,
    cameraPreview: (@Composable () -> Unit)?,
    preview: @Composable () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onPlayTrack: () -> Unit,
    onRecord: () -> Unit,
    onSplitTrack: (Long) -> Unit,
    onShowProjects: () -> Unit,
    onImport: () -> Unit,
    onSeek: (Long) -> Unit,
    onStopTimelinePlayback: () -> Unit,
    onOpenMosaic: () -> Unit,
    timeline: @Composable () -> Unit,
    panelContent: @Composable (StudioPanel) -> Unit,
) {
    // Null means the timeline is showing. The header's capture and export buttons and the rail
    // tools all toggle this one value, so opening any panel replaces the one that was open.
    var panel by rememberSaveable { mutableStateOf<StudioPanel?>(null) }
    // Choosing the open panel again closes it.
    val toggle = { target: StudioPanel -> panel = if (panel == target) null else target }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Width is passed in whole dp, with the fraction dropped. For example, a 411.43 dp width
        // gives 411.
        val metrics = StudioLayoutPolicy.forViewport(maxWidth.value.toInt())
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().height(metrics.headerHeightDp.dp).padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onShowProjects) {
                    Icon(Icons.Rounded.FolderOpen, contentDescription = "Проекты")
                }
                Text(
                    uiState.projectName,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Capture and export open from the header, while volume, processing, master and
                // settings open from the tool rail below.
                IconButton(onClick = { toggle(StudioPanel.CAPTURE) }) {
                    Icon(Icons.Rounded.Mic, contentDescription = stringResource(R.string.panel_capture))
                }
                IconButton(onClick = onImport) { Icon(Icons.Rounded.Download, contentDescription = "Импорт") }
                // The mosaic button does not touch the panel state. Its label depends on whether
                // uiState.mosaic is null.
                IconButton(onClick = onOpenMosaic) {
                    Icon(Icons.Rounded.Dashboard, contentDescription = if (uiState.mosaic == null) "Создать макет" else "Макет видео", tint = studioText)
                }
                IconButton(onClick = { toggle(StudioPanel.EXPORT) }) {
                    Icon(Icons.Rounded.IosShare, contentDescription = stringResource(R.string.panel_export))
                }
                // Greyed out unless canUndo is true; redo below follows canRedo in the same way.
                IconButton(onClick = onUndo, enabled = uiState.canUndo) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.Undo,
                        contentDescription = "Отменить последнее изменение",
                        modifier = Modifier.size(21.dp),
                    )
                }
                IconButton(onClick = onRedo, enabled = uiState.canRedo) {
                    Icon(Icons.AutoMirrored.Rounded.Redo, contentDescription = "Повторить отменённое изменение", modifier = Modifier.size(21.dp))
                }
            }
            // A 9:16 preview box, centred.
            Box(modifier = Modifier.fillMaxWidth().height(metrics.previewHeightDp.dp), contentAlignment = Alignment.Center) {
                // The background is black while a camera preview exists and StudioSurface2
                // otherwise. The clip rounds whatever the preview draws.
                Box(
                    modifier = Modifier.width(metrics.previewWidthDp.dp).fillMaxHeight()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (cameraPreview != null) Color.Black else StudioSurface2),
                    contentAlignment = Alignment.Center,
                ) { preview() }
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(metrics.transportHeightDp.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Seeks to zero milliseconds, the start of the timeline.
                IconButton(onClick = { onSeek(0L) }) {
                    Icon(imageVector = Icons.Rounded.SkipPrevious, contentDescription = "В начало")
                }
                // The icon and its label follow isPlaying. The same onPlayTrack is called in both
                // states.
                IconButton(onClick = onPlayTrack) {
                    Icon(
                        imageVector = if (uiState.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (uiState.isPlaying) "Пауза" else "Воспроизвести",
                    )
                }
                // Stop is separate from pause and calls onStopTimelinePlayback.
                IconButton(onClick = onStopTimelinePlayback) {
                    Icon(imageVector = Icons.Rounded.Stop, contentDescription = "Стоп", tint = studioText)
                }
                // On the main screen this records at the current playhead with the current capture
                // kind, by calling onPrepareRecording(captureKind, playbackPositionMillis).
                IconButton(onClick = onRecord) {
                    Icon(
                        imageVector = Icons.Rounded.FiberManualRecord,
                        contentDescription = "Начать запись",
                        tint = studioPlayhead,
                        modifier = Modifier.size(30.dp),
                    )
                }
            }
            // While a panel is open the timeline is not composed at all, so the panel sheet fills
            // the space between the transport and the rail.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Copied to a local val because a delegated var cannot be smart-cast to non-null.
                val open = panel
                if (open == null) timeline() else PanelSheet(open, onClose = { panel = null }) { panelContent(open) }
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(metrics.toolRailHeightDp.dp).background(MaterialTheme.colorScheme.surface),
                horizontalArrangement = Arrangement.Center,
            ) {
                // Splits at the playhead read when tapped. For example, at 12 500 ms it calls
                // onSplitTrack(12500).
                val split = { onSplitTrack(uiState.playbackPositionMillis) }
                Tool(metrics, Icons.AutoMirrored.Rounded.VolumeUp, R.string.tool_volume, panel == StudioPanel.VOLUME) { toggle(StudioPanel.VOLUME) }
                Tool(metrics, Icons.Rounded.Tune, R.string.tool_processing, panel == StudioPanel.PROCESS) { toggle(StudioPanel.PROCESS) }
                // Split is an action rather than a panel, so it is never shown as selected.
                Tool(metrics, Icons.Rounded.ContentCut, R.string.tool_split, false, split)
                Tool(metrics, Icons.Rounded.Equalizer, R.string.tool_master, panel == StudioPanel.MASTER) { toggle(StudioPanel.MASTER) }
                Tool(metrics, Icons.Rounded.Settings, R.string.tool_settings, panel == StudioPanel.SETTINGS) { toggle(StudioPanel.SETTINGS) }
            }
        }
    }
}

@Composable
private fun PanelSheet(panel: StudioPanel, onClose: () -> Unit, content: @Composable () -> Unit) {
    // This when is used as a value and has no else, so it must name every StudioPanel entry. A new
    // panel needs a title here.
    val title = when (panel) {
        StudioPanel.CAPTURE -> R.string.panel_capture
        StudioPanel.VOLUME -> R.string.tool_volume
        StudioPanel.PROCESS -> R.string.panel_processing
        StudioPanel.MASTER -> R.string.tool_master
        StudioPanel.SETTINGS -> R.string.tool_settings
        StudioPanel.EXPORT -> R.string.panel_export
    }
    Surface(color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.Top) {
                Text(
                    text = stringResource(title),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f).padding(top = 14.dp),
                )
                // Closing clears the open panel in Studio, which brings the timeline back.
                IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, contentDescription = "Закрыть") }
            }
            // Panel content scrolls vertically with horizontal padding inside the scroll. Content
            // placed here therefore gets unbounded height, so a vertically scrolling lazy list
            // inside it needs a fixed height.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                content()
            }
        }
    }
}

@Composable
private fun Tool(metrics: StudioLayoutMetrics, icon: ImageVector, label: Int, selected: Boolean, onClick: () -> Unit) {
    // Violet marks the tool whose panel is open; all others are muted.
    val tint = if (selected) studioViolet else studioTextMuted
    // Each tool has the fixed width from metrics, and its whole column height is the click target.
    Column(
        modifier = Modifier.width(metrics.toolWidthDp.dp).fillMaxHeight().clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The label names the tool, so the icon needs no description of its own.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        // The label is kept to one line so every tool keeps the same height in the rail.
        Text(stringResource(label), color = tint, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}
