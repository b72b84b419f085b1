/*
 * Builds the settings controls as sibling composables with no container of their own, so the
 * caller's layout arranges them. Language, theme and the three switches are stateless: they show
 * values from uiState (or AppSettings, for language) and report changes through callbacks. Two
 * pieces of state stay local: the feedback text draft and the flag that opens the free-storage
 * confirmation. Storage is cleared only after that dialog is confirmed.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.prirorio.voice.AppLanguage
import ru.prirorio.voice.AppSettings
import ru.prirorio.voice.BuildConfig
import ru.prirorio.voice.R

/**
 * The settings panel: the app's language and theme, reports, keeping the screen on, feedback, its
 * version and site, and freeing storage.
 */
@Composable
internal fun SettingsPanel(
    uiState: RecorderUiState,
    onLanguageChange: (AppLanguage) -> Unit,
    onDiagnosticsChange: (Boolean) -> Unit,
    onUsageStatsChange: (Boolean) -> Unit,
    onThemeModeChange: (String) -> Unit,
    onKeepScreenOnChange: (Boolean) -> Unit,
    onSendFeedback: (String) -> Unit,
    onClearCache: () -> Unit,
    onOpenLink: () -> Unit,
) {
    // Needed only to build AppSettings.
    val context = LocalContext.current
    // Read once when the panel enters composition and kept by remember. Later language changes are
    // not re-read here while the panel stays composed.
    val language = remember { AppSettings(context).language }
    // True while the free-storage confirmation is shown.
    var freeingSpace by remember { mutableStateOf(false) }
    // The feedback draft stays local until it is sent.
    var feedback by remember { mutableStateOf("") }
    Text(stringResource(R.string.settings_language), fontWeight = FontWeight.Medium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip passes its AppLanguage to onLanguageChange; selection compares it with the
        // value remembered above.
        listOf(AppLanguage.RUSSIAN to R.string.language_russian, AppLanguage.ENGLISH to R.string.language_english).forEach { (choice, label) ->
            FilterChip(selected = choice == language, onClick = { onLanguageChange(choice) }, label = { Text(stringResource(label)) })
        }
    }
    Text("Тема", fontWeight = FontWeight.Medium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The same string key is compared with uiState.themeMode and passed to onThemeModeChange,
        // so these keys must match what the state holds.
        listOf("dark" to "Тёмная", "light" to "Светлая", "system" to "Как в системе").forEach { (mode, label) ->
            FilterChip(selected = mode == uiState.themeMode, onClick = { onThemeModeChange(mode) }, label = { Text(label) })
        }
    }
    // Each switch shows the uiState value and forwards the new Boolean; nothing is stored here.
    SettingSwitch(stringResource(R.string.settings_automatic_diagnostics), uiState.diagnosticsEnabled, onDiagnosticsChange)
    SettingSwitch("Статистика использования", uiState.usageStatsEnabled, onUsageStatsChange)
    SettingSwitch("Не выключать экран", uiState.keepScreenOn, onKeepScreenOnChange)
    OutlinedTextField(value = feedback, onValueChange = { feedback = it }, label = { Text("Отзыв") }, modifier = Modifier.fillMaxWidth())
    // The text is trimmed before sending: "  ok " becomes "ok". The button is disabled while the
    // draft is blank, so whitespace-only feedback is never sent.
    TextButton(onClick = { onSendFeedback(feedback.trim()) }, enabled = feedback.isNotBlank()) { Text("Отправить отзыв") }
    // Only opens the confirmation; it is disabled while uiState.isCleaningStorage is true.
    TextButton(onClick = { freeingSpace = true }, enabled = !uiState.isCleaningStorage) { Text("Освободить место") }
    TextButton(onClick = onOpenLink) { Text("Сайт приложения") }
    // The version name is formatted into the string resource's placeholder.
    Text(stringResource(R.string.settings_version, BuildConfig.VERSION_NAME), modifier = Modifier.padding(vertical = 8.dp))
    // The first lambda only closes the dialog; the trailing one closes it and then calls
    // onClearCache.
    if (freeingSpace) FreeStorageDialog({ freeingSpace = false }) { freeingSpace = false; onClearCache() }
}

/**
 * Draws a labelled switch row. The label takes all space left by the switch through weight(1f),
 * and the same label is set as the switch's content description.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.semantics { contentDescription = label })
    }
}
