package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import ru.prirorio.voice.project.ImportPlacement

/**
 * "Импорт": the chosen files, each of which can be taken off the list, go into one track of each
 * kind one after another, or each into its own track from the project start; while they are
 * prepared it shows the progress. "Отменить" drops the choice or stops the import. Both placement
 * callbacks lead to beginImport.
 */
@Composable
fun ImportDialog(
    uiState: RecorderUiState,
    onPlaceImportFile: (ImportPlacement) -> Unit,
    onConfirmImport: (ImportPlacement) -> Unit,
    onCancelImport: () -> Unit,
    onRemoveImportFile: (Int) -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!uiState.isImporting) onCancelImport() },
        title = { Text("Импорт") },
        text = {
            if (uiState.isImporting) StudioMusicLoading(uiState.importProgress ?: "Импорт", null)
            else Column {
                Text("В одну — последовательно, по одной дорожке каждого типа. " + "В разные — параллельно, с начала проекта.")
                uiState.importFileNames.forEachIndexed { index, name ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        IconButton(onClick = { onRemoveImportFile(index) }) { Icon(Icons.Rounded.Close, contentDescription = "Убрать $name") }
                    }
                }
            }
        },
        confirmButton = {
            if (!uiState.isImporting) Row {
                TextButton(onClick = { onPlaceImportFile(ImportPlacement.SEQUENTIAL) }) { Text("В одну дорожку") }
                TextButton(onClick = { onConfirmImport(ImportPlacement.SEPARATE) }) { Text("В разные дорожки") }
            }
        },
        dismissButton = { TextButton(onClick = onCancelImport) { Text("Отменить") } },
    )
}
