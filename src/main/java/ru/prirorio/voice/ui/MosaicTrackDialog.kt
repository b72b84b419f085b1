package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/** "Видео для окна": picks one of the video tracks for a mosaic window, or "Пустое окно" (null). */
@Composable
internal fun MosaicTrackDialog(tracks: List<TrackUi>, onDismiss: () -> Unit, onPick: (String?) -> Unit) {
    // A row tap reports the choice at once, so there is no confirm button. The appended null
    // becomes the last row, "Пустое окно", and reports a null id.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Видео для окна") },
        text = {
            Column {
                (tracks + null).forEach { track ->
                    TextButton(onClick = { onPick(track?.id) }, modifier = Modifier.fillMaxWidth()) {
                        // weight(1f) stretches the text across the button, so Start alignment
                        // keeps names flush left instead of centred.
                        Text(track?.name ?: "Пустое окно", modifier = Modifier.weight(1f), textAlign = TextAlign.Start)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
