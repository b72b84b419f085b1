/*
 * Lays out the capture settings as a stateless column. Every value comes from RecorderUiState and
 * every edit goes out through a callback; only the output menu's open flag is kept locally.
 * CapturePanel derives one idle flag and passes it to the kind chips, the output menu and the
 * overdub stepper, and through RecordingOptions to the count-in and the voice-processing switches.
 * RecordingOptionActions bundles the seven callbacks that RecordingOptions needs. OptionSwitch and
 * Stepper are the shared rows: a labelled switch, and a labelled value with bounded minus and plus
 * buttons.
 */
package ru.prirorio.voice.ui

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong
import ru.prirorio.voice.capture.CaptureChannelMode

/**
 * The capture panel: audio or video, the input and its channels, the output with its overdub
 * correction (kept per output route), the audio/video offset and the metronome. What the capture
 * reads at its start stays locked while recording.
 */
@Composable
fun CapturePanel(
    uiState: RecorderUiState,
    onCaptureKindChange: (CaptureKind) -> Unit,
    onAudioInputSelected: (Int?) -> Unit,
    onCaptureChannelModeChange: (CaptureChannelMode) -> Unit,
    onAudioOutputSelected: (Int?) -> Unit,
    onOverdubCorrectionChange: (Int) -> Unit,
    onAudioVideoOffsetChange: (Long) -> Unit,
    onMetronomeChange: (Boolean, Int) -> Unit,
    onMetronomeVolumeChange: (Int) -> Unit,
    onMetronomePreview: () -> Unit,
    onStopMetronomePreview: () -> Unit,
    onMetronomePatternChange: (Int, Int, List<Boolean>) -> Unit,
    options: RecordingOptionActions,
) {
    // False while recording and also while the capture is still starting, so the locked controls
    // are already disabled before the phase turns to RECORDING.
    val idle = uiState.phase != RecorderPhase.RECORDING && !uiState.isCaptureStarting
    // Plain remember, so an open menu closes again if the activity is recreated.
    var showOutputs by remember { mutableStateOf(false) }
    Column(modifier = Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per enum entry; AUDIO is labelled "Аудио" and every other entry "Видео".
            CaptureKind.entries.forEach { kind ->
                FilterChip(
                    selected = uiState.captureKind == kind,
                    onClick = { onCaptureKindChange(kind) },
                    enabled = idle,
                    label = { Text(if (kind == CaptureKind.AUDIO) "Аудио" else "Видео") },
                )
            }
        }
        CaptureInputControls(uiState, onAudioInputSelected, onCaptureChannelModeChange)
        Text("Выход звука", color = studioText, fontSize = 12.sp)
        Box {
            // Shows the current route's label, and the same label names the overdub stepper below,
            // since its value belongs to that route.
            OutlinedButton(onClick = { showOutputs = true }, enabled = idle, modifier = Modifier.fillMaxWidth().testTag("audio-output")) {
                Text(uiState.overdubOutputLabel, fontSize = 12.sp)
            }
            // null is listed first and stands for the system's choice. Each device follows with
            // its id, and a blank label falls back to "Выход <id>", e.g. id 7 gives "Выход 7". The
            // menu closes before the selection is reported.
            DropdownMenu(expanded = showOutputs, onDismissRequest = { showOutputs = false }) {
                (listOf<Pair<Int?, String>>(null to "Системный выбор") + uiState.audioOutputs.map { it.id to it.label.ifBlank { "Выход ${it.id}" } })
                    .forEach { (id, label) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { showOutputs = false; onAudioOutputSelected(id) })
                    }
            }
        }
        // Stored as Int, stepped as Long and narrowed back in the callback. Steps are 5 ms within
        // 0 to 1000, so at 995 "+" sends 1000 and at 1000 it is disabled. Locked while not idle.
        Stepper("overdub", "Задержка наложения · ${uiState.overdubOutputLabel}", uiState.overdubCorrectionMillis.toLong(), 5, 0L..1_000L, idle) {
            onOverdubCorrectionChange(it.toInt())
        }
        // Passed enabled = true, so the audio/video offset stays adjustable during recording, in
        // 10 ms steps between −1000 and 1000.
        Stepper("av-offset", "Сдвиг аудио и видео", uiState.audioVideoOffsetMillis, 10, -1_000L..1_000L, true, onChange = onAudioVideoOffsetChange)
        MetronomeControl(uiState, onMetronomeChange, onMetronomeVolumeChange, onMetronomePreview, onStopMetronomePreview, onMetronomePatternChange)
        RecordingOptions(uiState, idle, options)
    }
}

/** The recording options' actions, as MainActivity passes them. */
class RecordingOptionActions(
    val onPlaybackDuringRecordingChange: (Boolean) -> Unit,
    val onMetronomeInRecordingChange: (Boolean) -> Unit,
    val onCountInChange: (Int) -> Unit,
    val onInputGainChange: (Float) -> Unit,
    val onNoiseSuppressionChange: (Boolean) -> Unit,
    val onEchoCancellationChange: (Boolean) -> Unit,
    val onAutoGainControlChange: (Boolean) -> Unit,
)

/**
 * What the recording monitor plays, the count-in, the input's gain and Android's voice processing
 * (a control says when the device has none).
 */
@Composable
private fun RecordingOptions(uiState: RecorderUiState, idle: Boolean, actions: RecordingOptionActions) {
    /**
     * Both switches pass enabled = true and stay usable while recording.
     */
    OptionSwitch("Дорожки проекта при записи", uiState.playbackDuringRecording, true, actions.onPlaybackDuringRecordingChange)
    OptionSwitch("Метроном при записи", uiState.metronomeInRecording, true, actions.onMetronomeInRecordingChange)
    /**
     * Whole bars from 0 to 4, locked once the capture starts.
     */
    Stepper("count-in", "Отсчёт перед записью", uiState.countInBars.toLong(), 1, 0L..4L, idle, "такт.") { actions.onCountInChange(it.toInt()) }
    /**
     * The stored gain is rounded to the nearest dB for display and stepping, so 3.6 dB shows as 4
     * and "+" sends 5.0. A fractional gain therefore snaps to whole dB on its first step. Always
     * enabled, between −24 and 24 dB.
     */
    Stepper("input-gain", "Усиление входа", uiState.inputGainDb.roundToLong(), 1, -24L..24L, true, "дБ") { actions.onInputGainChange(it.toFloat()) }
    // Each asks the system for its effects: once, not on every recomposition of the panel.
    val available = remember { listOf(NoiseSuppressor.isAvailable(), AcousticEchoCanceler.isAvailable(), AutomaticGainControl.isAvailable()) }
    /**
     * Each entry pairs a label and its availability with the stored value and its setter. An
     * unavailable effect still shows its stored value but its switch is disabled; an available one
     * is still locked while not idle.
     */
    listOf(
        Triple("Шумоподавление", available[0], uiState.noiseSuppressionEnabled to actions.onNoiseSuppressionChange),
        Triple("Эхоподавление", available[1], uiState.echoCancellationEnabled to actions.onEchoCancellationChange),
        Triple("Автоусиление", available[2], uiState.autoGainControlEnabled to actions.onAutoGainControlChange),
    ).forEach { (label, available, setting) ->
        OptionSwitch(if (available) label else "$label · недоступно на этом устройстве", setting.first, available && idle, setting.second)
    }
}

/**
 * The label doubles as the switch's content description, so accessibility services and tests find
 * the switch by the same text.
 */
@Composable
private fun OptionSwitch(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = studioText, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled, modifier = Modifier.semantics { contentDescription = label })
    }
}

/** A value in [unit] (milliseconds unless told) with "−" and "+" steps inside its range; tags are "$tag-minus" and "$tag-plus". */
@Composable
private fun Stepper(tag: String, label: String, value: Long, step: Long, range: LongRange, enabled: Boolean, unit: String = "мс", onChange: (Long) -> Unit) {
    // The buttons never clamp. Each is disabled when its step would leave the range, so a value
    // that starts inside the range stays inside it; values are not snapped to multiples of the
    // step. Example: count-in at 4 with range 0..4 disables "+", since 5 > 4.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = studioText, fontSize = 12.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = { onChange(value - step) }, enabled = enabled && value - step >= range.first, modifier = Modifier.testTag("$tag-minus")) { Text("−") }
        Text("$value $unit", fontSize = 12.sp)
        TextButton(onClick = { onChange(value + step) }, enabled = enabled && value + step <= range.last, modifier = Modifier.testTag("$tag-plus")) { Text("+") }
    }
}
