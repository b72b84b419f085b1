package ru.prirorio.voice.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.prirorio.voice.effects.EffectParameterDisplay
import ru.prirorio.voice.project.StudioTrack
import ru.prirorio.voice.project.TrackChannelMode
import ru.prirorio.voice.project.TrackColorPalette
import ru.prirorio.voice.project.TrackKind

/**
 * The "Громкость" panel: a strip per track in track order with mute, and for audio solo, effects
 * on/off, gain and pan; "↑"/"↓" move a track within its reorder group. Tapping a strip selects its
 * track, whose strip then also shows its level meter, colours, channel mode (audio), rename and
 * delete. Buttons at the end add an empty track of each kind. A track deleted here can be brought
 * back (by undo) until anything else changes the tracks or clips.
 */
@Composable
fun MixerPanel(
    uiState: RecorderUiState,
    onSelect: (String) -> Unit,
    onGainChange: (String, Float) -> Unit,
    onMutedChange: (String, Boolean) -> Unit,
    onSoloChange: (String, Boolean) -> Unit,
    onPanChange: (String, Float) -> Unit,
    onColorChange: (String, Int) -> Unit,
    onChannelModeChange: (TrackChannelMode) -> Unit,
    onEffectsEnabledChange: (String, Boolean) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String, Boolean) -> Unit,
    onMove: (TrackKind, List<String>) -> Unit,
    onCreate: (TrackKind) -> Unit,
    onRestore: () -> Unit,
) {
    var renaming by remember { mutableStateOf<TrackUi?>(null) }
    var deleting by remember { mutableStateOf<TrackUi?>(null) }
    var deleted by remember { mutableStateOf<TrackUi?>(null) }
    // The delete is done at once, so the tracks and clips seen with the new `deleted` are what it left
    // (a failed delete leaves the track there, and nothing to bring back).
    val afterDelete = remember(deleted) { (uiState.tracks to uiState.takes).takeIf { uiState.tracks.none { it.id == deleted?.id } } }
    val delete = { track: TrackUi, withAudio: Boolean -> onDelete(track.id, withAudio); deleted = track }
    val tracks = uiState.tracks.sortedBy { it.order }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        deleted?.takeIf { afterDelete == uiState.tracks to uiState.takes }?.let { track ->
            TextButton(onClick = { deleted = null; onRestore() }) { Text("Вернуть дорожку «${track.name}»") }
        }
        tracks.forEach { track ->
            val selected = track.id == uiState.selectedTrackId
            val audio = track.kind == TrackKind.AUDIO
            val group = tracks.filter { it.kind.sharesReorderGroup(track.kind) }.map { it.id }
            val index = group.indexOf(track.id)
            val move = { by: Int -> onMove(track.kind, group.toMutableList().apply { add(index + by, removeAt(index)) }) }
            Surface(
                color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().clickable { onSelect(track.id) },
            ) {
                Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(Color(track.colorArgb)))
                        Text(track.name, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        TextButton(onClick = { move(-1) }, enabled = index > 0) { Text("↑", fontSize = 18.sp) }
                        TextButton(onClick = { move(1) }, enabled = index < group.lastIndex) { Text("↓", fontSize = 18.sp) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(track.muted, { onMutedChange(track.id, !track.muted) }, { Text("M") })
                        if (audio) {
                            FilterChip(track.solo, { onSoloChange(track.id, !track.solo) }, { Text("S") })
                            FilterChip(track.effectsEnabled, { onEffectsEnabledChange(track.id, !track.effectsEnabled) }, { Text("FX") })
                        }
                    }
                    if (audio) {
                        Text("Громкость · ${EffectParameterDisplay.gain(track.gain)}", style = MaterialTheme.typography.bodySmall)
                        Slider(track.gain, { onGainChange(track.id, it) }, valueRange = 0f..StudioTrack.MAX_TRACK_GAIN)
                        val side = if (track.pan < 0f) "Л" else "П"
                        val percent = (abs(track.pan) * 100).roundToInt()
                        Text("Панорама · ${if (percent == 0) "центр" else "$side $percent %"}", style = MaterialTheme.typography.bodySmall)
                        Slider(track.pan, { onPanChange(track.id, it) }, valueRange = -1f..1f)
                    }
                    if (selected) {
                        // Peak level from -60 dB (empty) to 0 dB (full).
                        val peak = uiState.trackPeakDb[track.id] ?: -120f
                        LinearProgressIndicator(
                            progress = { ((peak + 60f) / 60f).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        )
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            TrackColorPalette.colors.forEach { option ->
                                Box(
                                    modifier = Modifier.padding(vertical = 4.dp).size(24.dp).clip(CircleShape)
                                        .background(Color(option.argb))
                                        .border(2.dp, if (option.argb == track.colorArgb) studioText else Color.Transparent, CircleShape)
                                        .clickable { onColorChange(track.id, option.argb) }
                                        .semantics { contentDescription = option.label },
                                )
                            }
                        }
                        if (audio) {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                TrackChannelMode.entries.forEach { mode ->
                                    FilterChip(track.channelMode == mode, { onChannelModeChange(mode) }, { Text(mode.label) })
                                }
                            }
                        }
                        Row {
                            TextButton(onClick = { renaming = track }) { Text("Переименовать") }
                            TextButton(onClick = {
                                // A video track whose clips are linked to audio asks whether that audio goes too.
                                val linked = track.kind == TrackKind.VIDEO &&
                                    uiState.takes.any { it.trackId == track.id && it.linkGroupId != null }
                                if (linked) deleting = track else delete(track, false)
                            }) { Text("Удалить", color = studioPlayhead) }
                        }
                    }
                }
            }
        }
        FlowRow {
            TrackKind.entries.forEach { kind -> TextButton(onClick = { onCreate(kind) }) { Text("+ ${kind.label}") } }
        }
    }
    renaming?.let { track ->
        ChoiceDialog("Переименовать", null, "Сохранить", initialName = track.name, onDismiss = { renaming = null }) {
            renaming = null
            onRename(track.id, it)
        }
    }
    deleting?.let { track -> LinkedAudioDeleteDialog({ deleting = null }) { delete(track, it) } }
}
