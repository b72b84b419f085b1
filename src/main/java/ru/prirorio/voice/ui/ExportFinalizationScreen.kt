/*
 * Builds the finalization workspace from RecorderUiState and reports every edit through callbacks.
 * It keeps only the full-screen flag, the timeline width and the sliders' in-drag values. The
 * screen counts as ready once the finalization duration is positive; until then export, playback
 * and every setting control are disabled, and the settings are shown unsanitized. All setting
 * edits pass through one update lambda, which decides whether the change touches the audio.
 * FinalTimeline maps project times onto the kept range by subtracting the trim start, and the
 * helpers at the end format clocks and decibels and step trim times on a 30 fps grid.
 */
package ru.prirorio.voice.ui

import android.view.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.prirorio.voice.export.ExportFinalizationSettings
import ru.prirorio.voice.export.LoudnessProfile
import ru.prirorio.voice.ui.ExportFinalizationTexts as Texts

/**
 * The finalization workspace: the final video's preview (full screen on request), its transport and
 * a timeline of the kept range, the loudness of the final audio, and the settings: trim by a frame,
 * audio offset, loudness profile and picture. A change that alters the audio stops the preview,
 * which starts again from the beginning, and has the audio analysed again. Times shown and sought
 * are in the final video, from its first kept frame. Composable lambdas that capture nothing are
 * the ones in ExportFinalizationTexts.
 */
@Composable
fun ExportFinalizationScreen(
    uiState: RecorderUiState,
    onBack: () -> Unit,
    onAnalyse: () -> Unit,
    onExport: () -> Unit,
    onSettingsChange: (ExportFinalizationSettings) -> Unit,
    onTogglePlayback: (Long) -> Unit,
    onSeek: (Long) -> Unit,
    onStopPlayback: () -> Unit,
    onSurfaceReady: (Surface, Int, Int) -> Unit,
    onSurfaceDestroyed: (Surface) -> Unit,
) {
    // A duration of zero or less means the final video is not measured yet. The controls stay
    // disabled and the raw settings are shown without sanitizedForDuration.
    val duration = uiState.finalizationDurationMillis
    val ready = duration > 0
    val settings = if (ready) uiState.exportFinalization.sanitizedForDuration(duration) else uiState.exportFinalization
    // Length of the kept range, where a missing trim end means the full duration. Example:
    // duration 60000, trim start 1500, no trim end gives 58500. Never negative.
    val output = ((settings.trimEndMillis ?: duration) - settings.trimStartMillis).coerceAtLeast(0L)
    // The reported playback position is clamped into the kept range, so the clock and playhead
    // never pass the output's end.
    val position = uiState.playbackPositionMillis.coerceIn(0L, output)
    // rememberSaveable keeps full screen across activity recreation.
    var fullScreen by rememberSaveable { mutableStateOf(false) }
    // The picture fields are set to neutral values on both sides before comparing, so a
    // brightness, contrast or saturation change alone never stops the preview or starts a new
    // analysis. For an audio change the order is stop, save, then analyse.
    val update = { changed: ExportFinalizationSettings ->
        val withoutPicture = { s: ExportFinalizationSettings -> s.copy(brightness = 0f, contrast = 1f, saturation = 1f) }
        val audioChanged = withoutPicture(changed) != withoutPicture(settings)
        if (audioChanged) onStopPlayback()
        onSettingsChange(changed)
        if (audioChanged) onAnalyse()
    }
    // One definition serves both layouts. Because full screen returns early, only one copy of the
    // surface preview is in the composition at a time.
    val preview = @Composable { modifier: Modifier ->
        Box(modifier.background(Color.Black)) {
            VideoCompositionPreview(onSurfaceReady, onSurfaceDestroyed, Modifier.fillMaxSize())
            IconButton(
                onClick = { fullScreen = !fullScreen },
                modifier = Modifier.align(Alignment.TopEnd),
                content = if (fullScreen) Texts.exitFullScreenIcon else Texts.enterFullScreenIcon,
            )
        }
    }
    // Returns before the column, so the settings, timeline and measurements are not composed while
    // full screen.
    if (fullScreen) return preview(Modifier.fillMaxSize())
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = Texts.backIcon)
            Text("Финализация", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Export stays off until the duration is known and while an export runs; during an
            // export its label reads "Экспорт…".
            Button(onClick = onExport, enabled = ready && !uiState.isExporting) {
                Text(if (uiState.isExporting) "Экспорт…" else "Экспорт MP4")
            }
        }
        // The inline preview is 240 dp tall in a fixed 9:16 box.
        preview(Modifier.align(Alignment.CenterHorizontally).height(240.dp).aspectRatio(9f / 16f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Passes the clamped position, so playback starts where the playhead is drawn.
            // Disabled while an analysis phase is shown.
            IconButton(onClick = { onTogglePlayback(position) }, enabled = ready && uiState.finalizationAnalysisPhase == null) {
                Icon(
                    if (uiState.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (uiState.isPlaying) "Пауза" else "Воспроизвести",
                )
            }
            // finalClock(65432) gives "1:05.432".
            Text("${finalClock(position)} / ${finalClock(output)}", style = MaterialTheme.typography.bodySmall)
        }
        // Passes the trim start so clips are drawn in output time.
        FinalTimeline(uiState, settings.trimStartMillis, output, position, onSeek)

        Text("Громкость", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
        // While a phase text is present, it replaces the three measurements.
        val analysis = uiState.finalizationAnalysisPhase
        if (analysis != null) {
            Text(analysis, color = studioTextMuted)
        } else {
            Text("Интегральная громкость: ${decibels(uiState.finalizationIntegratedLufs)} LUFS")
            Text("Истинный пик: ${decibels(uiState.finalizationTruePeakDbtp)} dBTP")
            // Signed format with a dot decimal, so a gain of 2 dB shows "+2.0" and −3 dB shows
            // "-3.0".
            Text("Предлагаемое усиление: ${decibels(uiState.finalizationSuggestedGainDb, "%+.1f")} дБ")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A profile choice goes through update like any other audio change, so it stops the
            // preview and triggers a new analysis.
            val choose = { profile: LoudnessProfile -> update(settings.copy(loudnessProfile = profile)) }
            ProfileButton(settings.loudnessProfile == LoudnessProfile.SOCIAL, ready, { choose(LoudnessProfile.SOCIAL) }, Texts.socialProfileLabel)
            ProfileButton(settings.loudnessProfile == LoudnessProfile.PRESERVE, ready, { choose(LoudnessProfile.PRESERVE) }, Texts.preserveProfileLabel)
        }

        Text("Обрезка и синхронизация", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
        // With no trim end, the end row shows and steps from the full duration, and its first step
        // stores an explicit trimEndMillis.
        val end = settings.trimEndMillis ?: duration
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(finalClock(settings.trimStartMillis), style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(76.dp))
            // byFrames rounds to the nearest frame, adds the step and converts back with integer
            // division. Example: 1000 ms +1 gives (30000+500)/1000 = 30, then 31 frames, then 1033
            // ms; 1033 −1 gives 31, then 30, then 1000. A value off the grid lands on it after one
            // press.
            StepButton(ready, Texts.trimStartMinusLabel) { update(settings.copy(trimStartMillis = byFrames(settings.trimStartMillis, -1))) }
            StepButton(ready, Texts.trimStartPlusLabel) { update(settings.copy(trimStartMillis = byFrames(settings.trimStartMillis, 1))) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(finalClock(end), style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(76.dp))
            StepButton(ready, Texts.trimEndMinusLabel) { update(settings.copy(trimEndMillis = byFrames(end, -1))) }
            StepButton(ready, Texts.trimEndPlusLabel) { update(settings.copy(trimEndMillis = byFrames(end, 1))) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Звук ${"%+d".format(settings.audioOffsetMillis)} мс", style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(76.dp))
            // The offset moves 10 ms per press with no bound in this screen, and is shown with its
            // sign, e.g. "+20 мс".
            StepButton(ready, Texts.audioOffsetMinusLabel) { update(settings.copy(audioOffsetMillis = settings.audioOffsetMillis - OFFSET_STEP_MILLIS)) }
            StepButton(ready, Texts.audioOffsetPlusLabel) { update(settings.copy(audioOffsetMillis = settings.audioOffsetMillis + OFFSET_STEP_MILLIS)) }
        }

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
            Text("Изображение", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // Resets to the same neutral values that update compares with, so a reset is never
            // treated as an audio change.
            IconButton(
                onClick = { update(settings.copy(brightness = 0f, contrast = 1f, saturation = 1f)) },
                enabled = ready,
                content = Texts.resetPictureIcon,
            )
        }
        // The ranges come from the settings class constants; each slider reports only on release.
        PictureSlider("Яркость", settings.brightness, ExportFinalizationSettings.MIN_BRIGHTNESS..ExportFinalizationSettings.MAX_BRIGHTNESS, ready) {
            update(settings.copy(brightness = it))
        }
        PictureSlider("Контраст", settings.contrast, ExportFinalizationSettings.MIN_CONTRAST..ExportFinalizationSettings.MAX_CONTRAST, ready) {
            update(settings.copy(contrast = it))
        }
        PictureSlider("Насыщенность", settings.saturation, ExportFinalizationSettings.MIN_SATURATION..ExportFinalizationSettings.MAX_SATURATION, ready) {
            update(settings.copy(saturation = it))
        }
    }
}

/** A lane per track with its clips inside the kept range; a tap seeks, a line marks the playhead. */
@Composable
private fun FinalTimeline(uiState: RecorderUiState, trimStart: Long, output: Long, position: Long, onSeek: (Long) -> Unit) {
    // Holds the measured width in pixels, starting at 1. It is handed to the tap handler as the
    // state object rather than as a value.
    val width = remember { mutableStateOf(1f) }
    val labelWidth = with(LocalDensity.current) { LABEL_WIDTH.toPx() }
    // pointerInput restarts its handler when the output length or the label width changes.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("finalization-timeline")
            .onSizeChanged { width.value = it.width.toFloat() }
            .pointerInput(output, labelWidth, finalizationWorkspaceTimelineTapHandler(onSeek, labelWidth, output, width))
            .drawWithContent {
                drawContent()
                // The playhead sits after the label column, at position/output of the remaining
                // width. Example: width 1000 px, label 168 px, position 30000 of 60000 gives 168 +
                // 832 × 0.5 = 584. coerceAtLeast(1) keeps an empty output from dividing by zero.
                val x = labelWidth + (size.width - labelWidth) * position / output.coerceAtLeast(1L)
                drawLine(studioPlayhead, Offset(x, 0f), Offset(x, size.height), 2.dp.toPx())
            },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // One 22 dp lane per track, holding only that track's clips.
        uiState.tracks.forEach { track ->
            Row(modifier = Modifier.height(22.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(track.name, fontSize = 11.sp, maxLines = 1, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(76.dp))
                Box(modifier = Modifier.weight(1f).fillMaxHeight().background(StudioSurface2).drawBehind {
                    uiState.takes.filter { it.trackId == track.id }.forEach { take ->
                        val from = (take.offsetMillis - trimStart).coerceIn(0L, output)
                        val to = (take.offsetMillis + take.playbackDurationMillis - trimStart).coerceIn(0L, output)
                        // Skips clips wholly outside the kept range. With an output of zero both
                        // ends clamp to 0, so nothing is drawn and the divisions below never run.
                        if (to > from) drawRect(
                            Color(track.colorArgb),
                            Offset(size.width * from / output, 0f),
                            androidx.compose.ui.geometry.Size(size.width * (to - from) / output, size.height),
                        )
                    }
                })
            }
        }
    }
}

/**
 * The selected profile gets a filled button and the other an outlined one. Both stay clickable, so
 * re-selecting the current profile still calls update, which then saves unchanged settings without
 * stopping playback.
 */
@Composable
private fun ProfileButton(selected: Boolean, enabled: Boolean, onClick: () -> Unit, label: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    if (selected) Button(onClick = onClick, enabled = enabled, content = label)
    else OutlinedButton(onClick = onClick, enabled = enabled, content = label)
}

/**
 * Puts the click last so callers can pass it as a trailing lambda.
 */
@Composable
private fun StepButton(enabled: Boolean, label: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled, content = label)
}

/** A picture setting, saved when the drag ends. */
@Composable
private fun PictureSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, enabled: Boolean, onChange: (Float) -> Unit) {
    // Keyed on value, so a newly saved value resets the shown one; during a drag only this local
    // copy changes until release. Locale.ROOT keeps the decimal point a dot.
    var shown by remember(value) { mutableFloatStateOf(value) }
    Text("$label ${String.format(Locale.ROOT, "%.2f", shown)}", style = MaterialTheme.typography.bodySmall)
    Slider(value = shown, onValueChange = { shown = it }, valueRange = range, enabled = enabled, onValueChangeFinished = { onChange(shown) })
}

/** Moves a time by whole frames of the 30 fps output, landing on the frame grid. */
private fun byFrames(millis: Long, frames: Int): Long = ((millis * FPS + 500) / 1_000 + frames) * 1_000 / FPS

/**
 * Minutes are not wrapped into hours, so 3725000 ms reads "62:05.000".
 */
private fun finalClock(millis: Long) = "%d:%02d.%03d".format(millis / 60_000, millis / 1_000 % 60, millis % 1_000)

/** "—" until measured, and for silence, which measures as minus infinity. */
private fun decibels(value: Float?, pattern: String = "%.1f") =
    value?.takeIf { it.isFinite() }?.let { String.format(Locale.ROOT, pattern, it) } ?: "—"

/**
 * Frame rate of the grid that byFrames steps on.
 */
private const val FPS = 30
/**
 * Change per press of the audio offset buttons.
 */
private const val OFFSET_STEP_MILLIS = 10L
/**
 * Width of the label column, shared by the playhead drawing and the tap handler.
 */
private val LABEL_WIDTH = 64.dp
