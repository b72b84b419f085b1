/*
 * Renders the recorder's capture settings: two dropdown buttons for choosing the audio input and
 * the channel mode, plus status text beneath them. Everything shown is read from RecorderUiState,
 * and choices leave only through the onInputSelected and onModeSelected callbacks; the only local
 * state is which menus are open. While recording, the status area reports the actual channel count
 * and any fallback message, and otherwise it summarizes what the selected input advertises. The
 * controls lock while recording, rendering the timeline or starting capture, and any open menu is
 * closed when that lock begins.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.prirorio.voice.capture.CaptureChannelMode

/**
 * Stateless toward the recorder: the caller must apply the selected input id or mode to its state
 * for the button labels to change, since this composable never changes the selection itself.
 */
@Composable
fun CaptureInputControls(
    state: RecorderUiState,
    onInputSelected: (Int) -> Unit,
    onModeSelected: (CaptureChannelMode) -> Unit,
) {
    val recording = state.phase == RecorderPhase.RECORDING
    // A single flag gates both buttons and both callbacks, so the input and mode cannot change
    // during recording, while the timeline renders, or while capture is starting.
    val enabled = !recording && !state.isRenderingTimeline && !state.isCaptureStarting
    // Null when selectedAudioInputId matches no listed input, for example after that input
    // disappears from audioInputs; the button then falls back to the phone-microphone label and
    // the hint asks the user to pick a microphone.
    val selected = state.audioInputs.firstOrNull { it.id == state.selectedAudioInputId }
    var showInputs by remember { mutableStateOf(false) }
    var showAdvancedInputs by remember { mutableStateOf(false) }
    var showModes by remember { mutableStateOf(false) }
    // Keyed on enabled, so it runs again each time the lock changes. Disabling the button alone
    // would not close a menu that was already open, and that menu could otherwise stay on screen
    // while recording.
    LaunchedEffect(enabled) {
        if (!enabled) {
            showInputs = false
            showAdvancedInputs = false
            showModes = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1.1f)) {
                Text("Источник звука", color = studioText, fontSize = 12.sp)
                Box {
                    // Opening always starts on the basic page, even if the menu was last dismissed
                    // while showing the advanced inputs.
                    OutlinedButton(
                        onClick = {
                            showAdvancedInputs = false
                            showInputs = true
                        },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("capture-input"),
                        contentPadding = PaddingValues(horizontal = 10.dp),
                        colors = inputButtonColors(),
                    ) {
                        Text(
                            text = selected?.label ?: "Микрофон телефона",
                            modifier = Modifier.weight(1f),
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Icon(
                            Icons.Rounded.ExpandMore,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    DropdownMenu(
                        expanded = showInputs,
                        onDismissRequest = { showInputs = false },
                    ) {
                        // The menu shows one page at a time, and a back item appears only on the
                        // advanced page.
                        if (showAdvancedInputs) {
                            DropdownMenuItem(
                                text = { Text("← Основные входы") },
                                onClick = { showAdvancedInputs = false },
                            )
                        }
                        // Each input appears on exactly one page, chosen by its advancedInput
                        // flag. The callback fires only while enabled, so a tap in a menu that is
                        // still open after the lock is ignored.
                        state.audioInputs
                            .filter { it.advancedInput == showAdvancedInputs }
                            .forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option.label) },
                                    onClick = {
                                        showInputs = false
                                        if (enabled) onInputSelected(option.id)
                                    },
                                )
                            }
                        // The link to the advanced page is shown only from the basic page and only
                        // if at least one input is marked advancedInput; with none, the menu lists
                        // only the basic inputs.
                        if (!showAdvancedInputs && state.audioInputs.any { it.advancedInput }) {
                            DropdownMenuItem(
                                text = { Text("Эксперимент с микрофонами") },
                                onClick = { showAdvancedInputs = true },
                            )
                        }
                    }
                }
            }

            Column(Modifier.weight(1f)) {
                Text("Каналы записи", color = studioText, fontSize = 12.sp)
                Box {
                    OutlinedButton(
                        onClick = { showModes = true },
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("capture-channels"),
                        contentPadding = PaddingValues(horizontal = 10.dp),
                        colors = inputButtonColors(),
                    ) {
                        Text(
                            text = state.captureChannelMode.label(),
                            modifier = Modifier.weight(1f),
                            fontSize = 12.sp,
                            maxLines = 2,
                        )
                        Icon(
                            Icons.Rounded.ExpandMore,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    DropdownMenu(
                        expanded = showModes,
                        onDismissRequest = { showModes = false },
                    ) {
                        // Every mode is offered whatever the selected input advertises. A stereo
                        // request on a mono-only input is still sent, and the hint below warns
                        // that it will be replaced by mono.
                        CaptureChannelMode.entries.forEach { mode ->
                            DropdownMenuItem(
                                text = { Text(mode.label()) },
                                onClick = {
                                    showModes = false
                                    if (enabled) onModeSelected(mode)
                                },
                            )
                        }
                    }
                }
            }
        }

        // The recording branch shows what capture actually produced, not what the user requested.
        if (recording) {
            // A null count hides this line. Only a value of 2 reads as stereo, so a count of 1, or
            // any other number, is shown as mono.
            state.captureChannelCount?.let { channels ->
                Text(
                    text = if (channels == 2) "Стерео · 2 канала · 48 кГц" else "Моно · 1 канал · 48 кГц",
                    color = studioText,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("capture-actual-format"),
                )
            }
            // Shown in an amber tint so a fallback, such as stereo replaced by mono, stands out
            // from the plain format line.
            state.captureChannelFallbackMessage?.let { message ->
                Text(
                    text = message,
                    color = Color(0xFFFFD681).onStudioSurface,
                    fontSize = 12.sp,
                )
            }
        } else {
            Text(
                text = when {
                    selected == null -> "Выберите доступный микрофон"
                    // Order matters here: an exact [1] is checked before contains(2). For [1, 2]
                    // the stereo hint is shown, and an empty list or [4] falls through to the
                    // generic hint.
                    selected.advertisedChannelCounts == listOf(1) ->
                        "Этот вход сообщает только моно; стерео будет заменено на моно"
                    selected.advertisedChannelCounts.contains(2) ->
                        "Вход сообщает поддержку стерео; режим проверится при старте"
                    else ->
                        "Доступные каналы проверятся при старте; авто предпочитает стерео"
                },
                color = studioText.copy(alpha = 0.85f),
                fontSize = 11.sp,
                modifier = Modifier.testTag("capture-capabilities"),
            )
            Text(
                text = "Каналы не означают отдельные физические микрофоны",
                color = studioText.copy(alpha = 0.7f),
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Disabled colors stay dark and readable, so a locked button still shows the current input and
 * mode.
 */
@Composable
private fun inputButtonColors(): ButtonColors = ButtonDefaults.outlinedButtonColors(
    containerColor = Color.Black.copy(alpha = 0.35f),
    contentColor = Color.White,
    disabledContainerColor = Color.Black.copy(alpha = 0.6f),
    disabledContentColor = Color.White.copy(alpha = 0.7f),
)

/**
 * When used as an expression on an enum must be exhaustive, so these three branches cover every
 * CaptureChannelMode. The same text labels both the mode button and its menu items.
 */
private fun CaptureChannelMode.label(): String = when (this) {
    CaptureChannelMode.AUTO -> "Авто"
    CaptureChannelMode.MONO -> "Моно · 1 канал"
    CaptureChannelMode.STEREO -> "Стерео · 2 канала"
}
