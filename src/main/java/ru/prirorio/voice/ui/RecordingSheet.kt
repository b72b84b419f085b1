/*
 * Shows the recording sheet in one of two states chosen by uiState.phase. Before recording, it
 * offers the placement chips (only when the project has takes) and a start button. While
 * RECORDING, it offers the elapsed time, a pause/resume toggle and stop. The placement choice
 * lives in local remembered state, atEnd. It is sent through onPlace once when the sheet enters
 * composition and again on every chip tap. The cancel button sits outside the phase branch, so
 * both states show it.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The sheet over the studio while a recording draft exists: before the start, where the take goes
 * (only once the project has takes) and "Начать запись"; while recording, the duration, pause or
 * resume and stop. "Отменить" discards either.
 */
@Composable
fun RecordingSheet(
    uiState: RecorderUiState,
    onPlace: (Boolean) -> Unit,
    onRecord: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept with remember, so it starts at true each time the sheet enters composition and is lost
    // when it leaves. It is the only source of the chips' selection; uiState is not consulted.
    var atEnd by remember { mutableStateOf(true) }
    // Each new sheet starts at "В конец", and tells the view model so.
    LaunchedEffect(Unit) { onPlace(atEnd) }
    // Only the top corners are rounded, the shape of a panel rising from the bottom edge.
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp), modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Any phase other than RECORDING falls into the pre-start branch.
            if (uiState.phase == RecorderPhase.RECORDING) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Integer division drops the fraction: 125_400 ms gives 125 s, shown as
                    // "2:05". Minutes are not wrapped into hours, so 3_725 s shows as "62:05".
                    val seconds = uiState.durationMillis / 1_000
                    Text("%d:%02d".format(seconds / 60, seconds % 60), style = MaterialTheme.typography.titleLarge)
                    val paused = uiState.isRecordingPaused
                    // One button serves both actions: onResume when paused, onPause otherwise. Its
                    // icon and description switch with the same flag.
                    IconButton(onClick = if (paused) onResume else onPause) {
                        Icon(if (paused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause, contentDescription = if (paused) "Продолжить" else "Пауза")
                    }
                    IconButton(onClick = onStop) { Icon(Icons.Rounded.Stop, contentDescription = "Стоп", tint = studioPlayhead) }
                }
            } else {
                // With no takes the row is hidden, so the only placement report is the initial
                // onPlace(true).
                if (uiState.takes.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // true stands for appending at the end and false for a new track. The same
                        // Boolean is stored in atEnd and passed to onPlace.
                        listOf(true to "В конец", false to "Новой дорожкой").forEach { (end, label) ->
                            val choose = { atEnd = end; onPlace(end) }
                            // The chosen option is drawn as a filled Button and the other as an
                            // OutlinedButton; both call the same lambda.
                            if (atEnd == end) Button(onClick = choose) { Text(label) } else OutlinedButton(onClick = choose) { Text(label) }
                        }
                    }
                }
                // While isCaptureStarting is true the button cannot be tapped, so onRecord is not
                // invoked again before capture begins.
                Button(onClick = onRecord, enabled = !uiState.isCaptureStarting, modifier = Modifier.fillMaxWidth()) {
                    // The description is null because the text beside the icon already labels the
                    // button.
                    Icon(Icons.Rounded.FiberManualRecord, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Начать запись", fontSize = 17.sp, fontWeight = FontWeight.Medium)
                }
            }
            // onCancel is wired the same way in both phases.
            TextButton(onClick = onCancel) { Text("Отменить") }
        }
    }
}
