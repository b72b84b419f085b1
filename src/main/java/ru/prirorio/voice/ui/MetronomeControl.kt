/*
 * Shows a metronome row with an on/off toggle and a tempo button, plus a dialog for tempo, time
 * signature, accent loop, volume and preview. Every value is read from RecorderUiState and every
 * change goes out through a callback. The composable keeps only whether the dialog is open, so
 * controls move only after the caller feeds back the updated state. Preview is stopped through
 * onStopPreview when the composable leaves composition, when preview becomes unavailable and when
 * the dialog closes.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * onChanged always carries the enabled flag and the tempo together, so each caller passes the
 * current value of the one it is not changing. onPatternChanged defaults to a no-op, and then the
 * size, denominator and accent controls report nothing.
 */
@Composable
fun MetronomeControl(
    state: RecorderUiState,
    onChanged: (Boolean, Int) -> Unit,
    onVolumeChanged: (Int) -> Unit,
    onPreview: () -> Unit,
    onStopPreview: () -> Unit,
    onPatternChanged: (Int, Int, List<Boolean>) -> Unit = { _, _, _ -> },
) {
    val enabled = state.metronomeEnabled
    val bpm = state.metronomeBpm
    // Прослушивание останавливается при уходе с экрана и когда оно становится недоступно.
    val currentOnStopPreview by androidx.compose.runtime.rememberUpdatedState(onStopPreview)
    // Keyed on Unit, this effect is set up once. Reading through rememberUpdatedState makes
    // disposal call the latest onStopPreview rather than the one captured on first composition.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose { currentOnStopPreview() }
    }
    // Preview may start only while none of these activities is running: playback, recording,
    // capture start, export, import or timeline rendering.
    val previewAvailable = !state.isPlaying &&
        state.phase != RecorderPhase.RECORDING &&
        !state.isCaptureStarting &&
        !state.isExporting &&
        !state.isImporting &&
        !state.isRenderingTimeline
    // Reruns each time previewAvailable changes, and stops the preview when it turns false. It
    // also runs on first composition, so a screen opened while preview is unavailable calls stop
    // once.
    androidx.compose.runtime.LaunchedEffect(previewAvailable) {
        if (!previewAvailable) currentOnStopPreview()
    }
    // Plain remember, so the open dialog is not restored after the composable is recreated.
    var showPicker by remember { mutableStateOf(false) }
    // Green when enabled and grey otherwise, adjusted by onStudioSurface. The same colour is used
    // for the icon and the label.
    val color = Color(if (enabled) 0xFF24EE83 else 0xFFB8B2C8).onStudioSurface

    // Строка метронома: переключатель со значком и подписью, справа — кнопка темпа.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and label form one toggleable with a switch role. A tap anywhere on them flips
        // enabled and resends the unchanged bpm.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .toggleable(
                    value = enabled,
                    role = Role.Switch,
                    onValueChange = { newEnabled -> onChanged(newEnabled, bpm) },
                )
                .testTag("metronome-toggle")
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            androidx.compose.foundation.Canvas(
                modifier = Modifier.size(23.dp),
            ) {
                // Every coordinate below is a fraction of the canvas size, so the drawing scales
                // with the 23.dp box.
                val w = size.width
                val h = size.height
                // Корпус метронома треугольником и маятник.
                val body = Path().apply {
                    // Outlines a trapezoid with a narrow top, from 42% to 60% of the width at 12%
                    // height, and a wide base, from 15% to 85% at 88% height.
                    moveTo(w * 0.42f, h * 0.12f)
                    lineTo(w * 0.60f, h * 0.12f)
                    lineTo(w * 0.85f, h * 0.88f)
                    lineTo(w * 0.15f, h * 0.88f)
                    close()
                }
                drawPath(body, color, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.dp.toPx()))
                // The pendulum runs from the centre near the bottom, at 72% height, up to the
                // upper right corner.
                drawLine(color, Offset(w * 0.5f, h * 0.72f), Offset(w * 0.85f, h * 0.18f), strokeWidth = 2.dp.toPx())
            }
            Text("Метроном · ${if (enabled) "вкл" else "выкл"}", color = color, fontSize = 12.sp)
        }
        // Кнопка темпа открывает диалог настройки метронома.
        androidx.compose.material3.TextButton(
            onClick = { showPicker = true },
            modifier = Modifier.testTag("metronome-tempo"),
        ) {
            Text("$bpm уд/мин", color = studioText, fontSize = 12.sp)
        }
    }

    // Closing by dismiss or by the confirm button always stops the preview before hiding the
    // dialog.
    if (showPicker) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { onStopPreview(); showPicker = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { onStopPreview(); showPicker = false }) { Text("Готово") }
            },
            title = { Text("Метроном") },
            text = {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The step buttons are disabled at the bounds, so ±1 keeps bpm within
                        // 40..240. For example, at 40 only "+" is active.
                        TextButton(
                            onClick = { onChanged(enabled, bpm - 1) },
                            modifier = Modifier.testTag("metronome-slower"),
                            enabled = bpm > 40,
                        ) { Text("−") }
                        Text("$bpm уд/мин")
                        TextButton(
                            onClick = { onChanged(enabled, bpm + 1) },
                            modifier = Modifier.testTag("metronome-faster"),
                            enabled = bpm < 240,
                        ) { Text("+") }
                    }
                    // With 199 steps between 40 and 240 the slider has 201 positions, one per
                    // whole bpm. roundToInt turns the float position into that integer.
                    Slider(
                        value = bpm.toFloat(),
                        onValueChange = { onChanged(enabled, it.roundToInt()) },
                        modifier = Modifier.testTag("metronome-tempo-slider"),
                        valueRange = 40f..240f,
                        steps = 199,
                    )
                    Text("Размер и акценты")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Lowering the beat count trims the accents to the new length. For
                        // example, 4 beats with accents [true, false, false, true] become 3 beats
                        // with [true, false, false]. The count never goes below 1.
                        TextButton(
                            onClick = {
                                val numerator = (state.metronomeNumerator - 1).coerceAtLeast(1)
                                onPatternChanged(numerator, state.metronomeDenominator, state.metronomeAccents.take(numerator))
                            },
                            modifier = Modifier.testTag("metronome-numerator-minus"),
                            enabled = state.metronomeNumerator > 1,
                        ) { Text("−") }
                        Text("${state.metronomeNumerator} / ${state.metronomeDenominator}")
                        // Raising the beat count appends one unaccented beat. coerceAtMost(16)
                        // matches the button being disabled at 16.
                        TextButton(
                            onClick = {
                                onPatternChanged(
                                    (state.metronomeNumerator + 1).coerceAtMost(16),
                                    state.metronomeDenominator,
                                    state.metronomeAccents + false,
                                )
                            },
                            modifier = Modifier.testTag("metronome-numerator-plus"),
                            enabled = state.metronomeNumerator < 16,
                        ) { Text("+") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        // Only these four denominators are offered. Picking one keeps the
                        // numerator and the accents unchanged.
                        listOf(2, 4, 8, 16).forEach { denominator ->
                            FilterChip(
                                selected = state.metronomeDenominator == denominator,
                                onClick = { onPatternChanged(state.metronomeNumerator, denominator, state.metronomeAccents) },
                                label = { Text("/$denominator") },
                                modifier = Modifier.testTag("metronome-denominator-$denominator"),
                            )
                        }
                    }
                    Text("Петля долей", fontSize = 13.sp)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // One circle is drawn per entry of metronomeAccents, so the loop follows
                        // the list length. A tap sends a copy with only that index flipped.
                        state.metronomeAccents.forEachIndexed { index, accent ->
                            Surface(
                                modifier = Modifier
                                    .size(40.dp)
                                    .testTag("metronome-accent-$index")
                                    .toggleable(
                                        value = accent,
                                        role = Role.Switch,
                                        onValueChange = { _ ->
                                            onPatternChanged(
                                                state.metronomeNumerator,
                                                state.metronomeDenominator,
                                                state.metronomeAccents.toMutableList().apply { set(index, !accent) },
                                            )
                                        },
                                    ),
                                shape = CircleShape,
                                color = if (accent) studioViolet else Color(0xFF343144),
                                contentColor = if (accent) Color.White else Color(0xFFD9D3E7),
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    // Beats are labelled from 1, while the test tags use the
                                    // zero-based index.
                                    Text("${index + 1}", fontSize = 14.sp)
                                }
                            }
                        }
                    }
                    Text("Фиолетовая доля — акцент. Нажмите на круг, чтобы изменить акцент.", fontSize = 13.sp)
                    Text("Громкость · ${state.metronomeVolume}%")
                    // This slider has no steps, so its continuous value is rounded to a whole
                    // percent from 0 to 100.
                    Slider(
                        value = state.metronomeVolume.toFloat(),
                        onValueChange = { onVolumeChanged(it.roundToInt()) },
                        modifier = Modifier.testTag("metronome-volume-slider"),
                        valueRange = 0f..100f,
                    )
                    // The button stays enabled while a preview is playing, even if preview has
                    // become unavailable, so a running preview can always be stopped. The same
                    // onPreview call serves as both start and stop, and the label follows
                    // metronomePreviewPlaying.
                    Button(
                        onClick = onPreview,
                        modifier = Modifier.fillMaxWidth().testTag("metronome-preview"),
                        enabled = previewAvailable || state.metronomePreviewPlaying,
                    ) { Text(if (state.metronomePreviewPlaying) "Остановить прослушивание" else "Прослушать") }
                    Text("Слышен при воспроизведении и записи. В экспорт не добавляется. При записи используйте наушники.", fontSize = 13.sp)
                }
            },
        )
    }
}
