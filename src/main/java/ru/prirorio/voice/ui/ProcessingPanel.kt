/*
 * Builds the processing screen for one audio track in Compose: a row of track chips, a preset bar,
 * and sliders and chips for denoise, three EQ bands, compression, reverb, echo and octave. The
 * panel never changes the effects itself. Each control copies the current uiState.effects, changes
 * one or more fields, and passes the whole object to the callback for that control, so the caller
 * decides where the settings go. The panel remembers only UI state of its own: the refusal notice,
 * whether the pad view is open, and the preset dialogs. EffectSlider keeps a drag value locally
 * and reports it once, when the gesture ends.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.prirorio.voice.effects.BuiltInEffectPresets
import ru.prirorio.voice.effects.EffectParameterDisplay
import ru.prirorio.voice.effects.EffectPreset
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.project.TrackKind

/**
 * The processing panel: which track is processed, its effect preset, and the effects themselves.
 * Every change goes out as whole EffectSettings built from uiState.effects. "Pad" opens [padControls].
 */
@Composable
internal fun ProcessingPanel(
    uiState: RecorderUiState,
    onSelectTrack: (String) -> Boolean,
    onEffectChange: (EffectSettings) -> Unit,
    onEqChange: (EffectSettings) -> Unit,
    onReverbChange: (EffectSettings) -> Unit,
    onCompressionChange: (EffectSettings) -> Unit,
    onApplyPreset: (String) -> Unit,
    onSavePreset: (String) -> Unit,
    onRenamePreset: (String, String) -> Unit,
    onDeletePreset: (String) -> Unit,
    padControls: @Composable (onBack: () -> Unit) -> Unit,
) {
    // Set from the result of onSelectTrack when a track chip is tapped. While true, the notice
    // below the chips stays visible, until a later tap selects a track that the callback accepts.
    var refused by remember { mutableStateOf(false) }
    // "Pad" opens the pad controls in place of the effects; their "Назад" comes back.
    var padOpen by remember { mutableStateOf(false) }
    // Returning here composes nothing below, not even the LaunchedEffect, which leaves the
    // composition. Closing the pad view therefore brings the effect back, and it runs its track
    // pick again.
    if (padOpen) return padControls { padOpen = false }
    TextButton(onClick = { padOpen = true }) { Text("Pad", fontWeight = FontWeight.Medium) }
    // On opening, the selected track is processed if it can be, else the first track that can.
    LaunchedEffect(Unit) { (listOfNotNull(uiState.selectedTrackId) + uiState.tracks.map { it.id }).firstOrNull(onSelectTrack) }
    // Read once per recomposition. Every control below builds its new settings from this same
    // snapshot.
    val effects = uiState.effects
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        uiState.tracks.forEach { track ->
            FilterChip(
                selected = track.id == uiState.selectedTrackId,
                onClick = { refused = !onSelectTrack(track.id) },
                label = { Text(track.name) },
            )
        }
    }
    if (refused) Text("Эффекты есть только у звуковых дорожек", fontSize = 12.sp, color = studioTextMuted)
    // Effect controls appear only when the selected id names an AUDIO track with no padSettings.
    // With no selection, or with a video or pad track selected, the panel ends after the track
    // chips and the notice.
    if (uiState.tracks.none { it.id == uiState.selectedTrackId && it.kind == TrackKind.AUDIO && it.padSettings == null }) return
    PresetBar(effects, uiState.savedPresets, onApplyPreset, onSavePreset, onRenamePreset, onDeletePreset)
    // The denoise strength runs from 0 to 1. The view model renders denoised copies when this
    // value changes and switches them off at 0.
    EffectSlider("Шумоподавление", effects.denoiseStrength, 0f..1f, EffectParameterDisplay::percent) {
        onEffectChange(effects.copy(denoiseStrength = it))
    }
    // One slider per EqBand, each limited to ±12 dB. gainDb supplies the value shown and applyTo
    // writes the new one.
    EqBand.entries.forEach { band ->
        EffectSlider(band.label, band.gainDb(effects), -12f..12f, EffectParameterDisplay::decibels) {
            onEqChange(band.applyTo(effects, it))
        }
    }
    CompressionStrengthControl(effects, onCompressionChange)
    // A read-only meter taken from uiState.compressorReductionDb. The view model refreshes it
    // while its playback polling runs.
    Text("Подавление компрессором: ${EffectParameterDisplay.decibels(uiState.compressorReductionDb)}", fontSize = 12.sp, color = studioTextMuted)
    EffectSlider("Реверберация", effects.reverbMix, 0f..1f, EffectParameterDisplay::percent) {
        // The slider shows reverbMix but writes the same value into both reverb and reverbMix, so
        // a move here leaves the two fields equal.
        onReverbChange(effects.copy(reverb = it, reverbMix = it))
    }
    // The echo mix is capped at 0.5, while the other mixes reach 1.
    EffectSlider("Эхо", effects.delayMix, 0f..0.5f, EffectParameterDisplay::percent) { onEffectChange(effects.copy(delayMix = it)) }
    EffectSlider("Октава", effects.octaveMix, 0f..1f, EffectParameterDisplay::percent) { onEffectChange(effects.copy(octaveMix = it)) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Direction 1 means up and -1 means down. A stored direction other than these selects
        // neither chip.
        listOf(1 to "Вверх", -1 to "Вниз").forEach { (direction, label) ->
            FilterChip(
                selected = effects.octaveDirection == direction,
                onClick = { onEffectChange(effects.copy(octaveDirection = direction)) },
                label = { Text(label) },
            )
        }
    }
}

/** A band's slider shows its first stored gain; moving it sets the band's gains of both EQ layouts. */
private fun EqBand.gainDb(settings: EffectSettings) = when (this) {
    EqBand.LOW -> settings.lowGainDb
    EqBand.MID -> settings.midGainDb
    EqBand.HIGH -> settings.highGainDb
}

/**
 * For example, moving LOW to -3 dB sets lowGainDb, eq80GainDb and eq250GainDb all to -3, replacing
 * any different values those fields held before.
 */
private fun EqBand.applyTo(settings: EffectSettings, db: Float) = when (this) {
    EqBand.LOW -> settings.copy(lowGainDb = db, eq80GainDb = db, eq250GainDb = db)
    EqBand.MID -> settings.copy(midGainDb = db, eq1000GainDb = db)
    EqBand.HIGH -> settings.copy(highGainDb = db, eq4000GainDb = db, eq12000GainDb = db)
}

/** A labelled slider that follows the finger and reports the value once the gesture ends. */
@Composable
internal fun EffectSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    display: (Float) -> String,
    onChange: (Float) -> Unit,
) {
    // Keyed on value. When the incoming value changes, after a round trip through the callback or
    // a preset apply, the local state resets to it. During a drag value does not change, so
    // current follows the finger.
    var current by remember(value) { mutableFloatStateOf(value) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Shows the value being dragged, not the stored one.
        Text(display(current), fontSize = 12.sp, color = studioTextMuted)
    }
    // onValueChangeFinished compares current with value, so a gesture that ends where it began
    // sends no change.
    Slider(
        value = current,
        onValueChange = { current = it },
        valueRange = range,
        onValueChangeFinished = { if (current != value) onChange(current) },
        modifier = Modifier.semantics { contentDescription = label },
    )
}

/**
 * The current preset's name, the built-in and saved presets to apply, and the saved preset's
 * actions; rename and delete act on the applied saved preset.
 */
@Composable
private fun PresetBar(
    effects: EffectSettings,
    presets: List<EffectPreset>,
    onApply: (String) -> Unit,
    onSave: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // null means no dialog, an empty string means a new preset, and any other text means renaming
    // the applied saved preset, starting from that name.
    var naming by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf(false) }
    // The library preset whose id equals templateId. It is null when a built-in, reset or
    // hand-edited template is applied, and rename and delete are disabled in that case.
    val saved = presets.firstOrNull { it.id == effects.templateId }
    Text("Пресет: ${BuiltInEffectPresets.label(effects, presets)}", fontSize = 13.sp)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Built-in chips are offered for these two ids. checkNotNull makes composition throw if
        // the library has no settings for either id.
        listOf("voice", "guitar").forEach { id ->
            val label = BuiltInEffectPresets.label(checkNotNull(BuiltInEffectPresets.settings(id)), presets)
            FilterChip(selected = effects.templateId == id, onClick = { onApply(id) }, label = { Text(label) })
        }
        presets.forEach { preset ->
            FilterChip(selected = preset == saved, onClick = { onApply(preset.id) }, label = { Text(preset.name) })
        }
    }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        // Sends the id "manual" through the same apply callback that the preset chips use.
        TextButton(onClick = { onApply("manual") }) { Text("Сбросить", fontSize = 12.sp) }
        TextButton(onClick = { naming = saved?.name }, enabled = saved != null) { Text("Переименовать", fontSize = 12.sp) }
        TextButton(onClick = { deleting = true }, enabled = saved != null) { Text("Удалить", fontSize = 12.sp) }
        TextButton(onClick = { naming = "" }) { Text("Сохранить как пресет", fontSize = 12.sp, fontWeight = FontWeight.Medium) }
    }
    // The name state is remembered inside this branch, so it exists only while the dialog shows.
    // Each opening starts from its own initial text.
    naming?.let { initial ->
        var name by remember { mutableStateOf(initial) }
        // An empty start means a new preset; a name means renaming the applied one.
        AlertDialog(
            onDismissRequest = { naming = null },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Название пресета") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    naming = null
                    if (initial.isEmpty()) onSave(name) else saved?.let { onRename(it.id, name) }
                }, enabled = name.isNotBlank()) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { naming = null }) { Text("Отмена") } },
        )
    }
    // The dialog shows only while the applied preset still matches a saved one. Confirming clears
    // the flag, then deletes by id.
    if (deleting && saved != null) {
        ChoiceDialog(saved.name, "Настройки дорожек сохранятся. Пресет исчезнет из библиотеки.", "Удалить", onDismiss = { deleting = false }) {
            deleting = false
            onDelete(saved.id)
        }
    }
}
