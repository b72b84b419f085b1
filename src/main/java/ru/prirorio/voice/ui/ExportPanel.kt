/*
 * Lays out the export controls and the export dialogs, both driven by RecorderUiState and
 * reporting through callbacks. ExportPanel keeps only the set of unticked track ids locally and
 * derives the checked set from the current tracks, so the WAV and video actions receive exactly
 * the ticked ids that still exist. One idle flag, false while an export or a timeline render runs,
 * disables every action button but not the format chips. ExportDialogs shows a blocking progress
 * dialog while either job runs, and once neither runs, the success message until it is dismissed.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * The export panel: a check box per track (all checked until unticked), the WAV's sample format
 * and rate, and "Сохранить WAV" for the checked ones, then the whole-timeline render and the
 * mixdown, in that format too; below them the checked tracks as an MP4 in the gallery, and the
 * finalization workspace, which opens over the studio.
 */
@Composable
fun ExportPanel(
    uiState: RecorderUiState,
    onShare: (Set<String>) -> Unit,
    onRenderTimeline: () -> Unit,
    onExportMixdown: () -> Unit,
    onExportVideo: (Set<String>) -> Unit,
    onFormatChange: (Int) -> Unit,
    onSampleRateChange: (Int) -> Unit,
    onOpenFinalization: () -> Unit,
) {
    // Storing the unticked ids rather than the ticked ones makes new tracks start ticked. Ids of
    // deleted tracks may stay in the set but drop out of checked. Plain remember, so the choice
    // resets on recreation.
    var unchecked by remember { mutableStateOf(emptySet<String>()) }
    val checked = uiState.tracks.map { it.id }.toSet() - unchecked
    val idle = !uiState.isExporting && !uiState.isRenderingTimeline
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        uiState.tracks.forEach { track ->
            Row(
                modifier = Modifier.fillMaxWidth().toggleable(track.id in checked, role = Role.Checkbox) {
                    // it is the new checked state: ticking removes the id from unchecked, and
                    // unticking adds it.
                    unchecked = if (it) unchecked - track.id else unchecked + track.id
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange = null leaves the click to the row, so one tap toggles once and
                // the whole row is the touch target.
                Checkbox(checked = track.id in checked, onCheckedChange = null)
                Text(track.name)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The format and rate chips are not tied to idle and stay enabled during an export.
            listOf(16, 24).forEach { bits -> FilterChip(uiState.exportBitsPerSample == bits, { onFormatChange(bits) }, { Text("$bits бит") }) }
            listOf(48_000 to "48 кГц", 44_100 to "44,1 кГц").forEach { (rate, label) ->
                FilterChip(uiState.exportSampleRate == rate, { onSampleRateChange(rate) }, { Text(label) })
            }
        }
        // Disabled when nothing is ticked; it passes the checked set as it is at the moment of the
        // tap.
        Button(onClick = { onShare(checked) }, enabled = idle && checked.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
            Text("Сохранить WAV")
        }
        // Render and mixdown take no track set, so the ticks do not affect them.
        OutlinedButton(onClick = onRenderTimeline, enabled = idle, modifier = Modifier.fillMaxWidth()) {
            Text("Рендер всего таймлайна")
        }
        OutlinedButton(onClick = onExportMixdown, enabled = idle, modifier = Modifier.fillMaxWidth()) {
            Text("Сведение всех дорожек")
        }
        Button(onClick = { onExportVideo(checked) }, enabled = idle && checked.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
            Text("Видео в галерею")
        }
        OutlinedButton(onClick = onOpenFinalization, enabled = idle, modifier = Modifier.fillMaxWidth()) {
            Text("Финализация")
        }
    }
}

/**
 * "Экспорт проекта" while an export or a timeline render runs, its cancel reaching whichever runs;
 * then "Экспорт завершён" with the saved file until "Хорошо".
 */
@Composable
fun ExportDialogs(
    uiState: RecorderUiState,
    onCancelExport: () -> Unit,
    onCancelRendering: () -> Unit,
    onDismissExportMessage: () -> Unit,
) {
    val success = uiState.exportSuccessMessage
    // The progress dialog takes priority over a pending success message. An empty onDismissRequest
    // keeps back and outside taps from closing it, so "Отменить" is the only way out. If both
    // flags are set, the cancel goes to the rendering. Example text: phase "Сведение" with 42
    // gives "Сведение · 42%"; a phase alone shows without the dot, and both null leave the text
    // empty.
    if (uiState.isExporting || uiState.isRenderingTimeline) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Экспорт проекта") },
            text = { Text(listOfNotNull(uiState.exportPhase, uiState.exportProgressPercent?.let { "$it%" }).joinToString(" · ")) },
            confirmButton = {
                TextButton(onClick = if (uiState.isRenderingTimeline) onCancelRendering else onCancelExport) { Text("Отменить") }
            },
        )
    } else if (success != null) {
        // Back, an outside tap and "Хорошо" all dismiss through the same callback.
        AlertDialog(
            onDismissRequest = onDismissExportMessage,
            title = { Text("Экспорт завершён") },
            text = { Text(success) },
            confirmButton = { TextButton(onClick = onDismissExportMessage) { Text("Хорошо") } },
        )
    }
}
