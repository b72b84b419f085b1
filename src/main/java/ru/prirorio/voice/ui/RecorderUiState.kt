package ru.prirorio.voice.ui

import ru.prirorio.voice.capture.AudioRouteOption
import ru.prirorio.voice.capture.CaptureChannelMode
import ru.prirorio.voice.effects.EffectPreset
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.export.ExportFinalizationSettings
import ru.prirorio.voice.pad.ProjectTempo
import ru.prirorio.voice.project.MasterSettings
import ru.prirorio.voice.project.SavedMosaicPreset
import ru.prirorio.voice.project.VideoMosaic
import ru.prirorio.voice.project.VideoOptions

/**
 * Immutable snapshot of the recorder screen.
 * Defaults describe an idle audio project with nothing selected: no takes, tracks or
 * projects, no export or import running, no draft. outputPeakDb starts at -120 dB as a silence
 * floor, while reduction meters start at 0 dB, meaning no gain reduction. metronomeAccents
 * defaults to four entries matching the default 4/4 numerator, first beat accented; the class does
 * not enforce that the list length follows metronomeNumerator, so callers changing the meter must
 * resize it. projectId defaults to an empty string, so code must not treat it as a real id before
 * a project loads. masterEffects defaults to the effects of a fresh MasterSettings rather than a
 * plain EffectSettings. Nullable export and finalization fields stay null until their stage
 * reports a value; exportProgressPercent is null, not zero, when no progress is known. trackPeakDb
 * is keyed by track id, and missing keys mean no reading yet.
 */
data class RecorderUiState(
    val captureModeLabel: String,
    val phase: RecorderPhase,
    val durationMillis: Long,
    val completedFileName: String?,
    val errorMessage: String?,
    val hasMicrophonePermission: Boolean,
    val projectName: String = "Моя запись",
    val takeCount: Int = 0,
    val selectedTake: TakeUi? = null,
    val isPlaying: Boolean = false,
    val captureKind: CaptureKind = CaptureKind.AUDIO,
    val hasCameraPermission: Boolean = false,
    val effects: EffectSettings = EffectSettings(),
    val lastExportFileName: String? = null,
    val isExporting: Boolean = false,
    val isImporting: Boolean = false,
    val importProgress: String? = null,
    val importSelectionCount: Int = 0,
    val importFileNames: List<String> = emptyList(),
    val takes: List<TakeUi> = emptyList(),
    val tracks: List<TrackUi> = emptyList(),
    val isRenderingTimeline: Boolean = false,
    val projects: List<ProjectUi> = emptyList(),
    val recoveryMessage: String? = null,
    val isRecordingPaused: Boolean = false,
    val hasSavedTemplate: Boolean = false,
    val savedPresets: List<EffectPreset> = emptyList(),
    val outputPeakDb: Float = -120f,
    val masterReductionDb: Float = 0f,
    val compressorReductionDb: Float = 0f,
    val previewProcessed: Boolean = true,
    val playbackPositionMillis: Long = 0L,
    val recordingDraft: RecordingDraftUi? = null,
    val audioInputs: List<AudioRouteOption> = emptyList(),
    val audioOutputs: List<AudioRouteOption> = emptyList(),
    val selectedAudioInputId: Int? = null,
    val selectedAudioOutputId: Int? = null,
    val projectId: String = "",
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    // Повтор выбранного клипа при воспроизведении.
    val trackLoopEnabled: Boolean = false,
    val masterEffects: EffectSettings = MasterSettings().effects,
    val masterEffectsEnabled: Boolean = true,
    val masterSocialLoudnessEnabled: Boolean = false,
    val captureChannelMode: CaptureChannelMode = CaptureChannelMode.AUTO,
    val captureChannelCount: Int? = null,
    val captureChannelFallbackMessage: String? = null,
    /**
     * True, пока захват запускается после нажатия Record.
     */
    val isCaptureStarting: Boolean = false,
    // Состояние метронома.
    val metronomeEnabled: Boolean = false,
    val metronomeBpm: Int = 120,
    val metronomeVolume: Int = 50,
    // Размер такта и акценты метронома.
    val metronomeNumerator: Int = 4,
    val metronomeDenominator: Int = 4,
    val metronomeAccents: List<Boolean> = listOf(true, false, false, false),
    // Пиковый уровень (дБ) по id трека.
    val trackPeakDb: Map<String, Float> = emptyMap(),
    // Сдвиг аудио относительно видео, мс.
    val audioVideoOffsetMillis: Long = 0L,
    val videoOptions: VideoOptions = VideoOptions(),
    // Ручная подстройка задержки наложения, мс.
    val overdubCorrectionMillis: Int = 0,
    // Выход, к которому привязано наложение.
    val overdubOutputLabel: String = "Системный выбор",
    // Играет ли превью метронома.
    val metronomePreviewPlaying: Boolean = false,
    // Выбранная дорожка.
    val selectedTrackId: String? = null,
    // Пошаговый экспорт: этап, прогресс и итоговое сообщение.
    val exportPhase: String? = null,
    val exportProgressPercent: Int? = null,
    val exportSuccessMessage: String? = null,
    // Формат WAV-экспорта: разрядность и частота.
    val exportBitsPerSample: Int = 16,
    val exportSampleRate: Int = 48_000,
    // Видеомозаика проекта и сохранённые пресеты мозаики.
    val mosaic: VideoMosaic? = null,
    val mosaicPresets: List<SavedMosaicPreset> = emptyList(),
    // Темп проекта и состояние пэда.
    val projectTempo: ProjectTempo? = null,
    val padBusy: Boolean = false,
    val padProgress: Int = 0,
    val padKeyLabel: String? = null,
    // Проекты в корзине и очистка хранилища.
    val trashProjects: List<TrashProjectUi> = emptyList(),
    val isCleaningStorage: Boolean = false,
    val storageCleanupMessage: String? = null,
    // Настройки экспортной финализации и длительность выгрузки.
    val exportFinalization: ExportFinalizationSettings = ExportFinalizationSettings(),
    val finalizationDurationMillis: Long = 0L,
    // Фаза и результаты анализа для финализации.
    val finalizationAnalysisPhase: String? = null,
    val finalizationIntegratedLufs: Float? = null,
    val finalizationTruePeakDbtp: Float? = null,
    val finalizationSuggestedGainDb: Float? = null,
    // App settings kept in AppSettings: reports, the screen and the theme ("dark", "light" or "system").
    val diagnosticsEnabled: Boolean = true,
    val usageStatsEnabled: Boolean = true,
    val keepScreenOn: Boolean = false,
    val themeMode: String = "dark",
    // Recording options: what the recording monitor plays, the count-in and the input's processing.
    val playbackDuringRecording: Boolean = true,
    val metronomeInRecording: Boolean = true,
    val countInBars: Int = 0,
    val inputGainDb: Float = 0f,
    val noiseSuppressionEnabled: Boolean = false,
    val echoCancellationEnabled: Boolean = false,
    val autoGainControlEnabled: Boolean = false,
)
