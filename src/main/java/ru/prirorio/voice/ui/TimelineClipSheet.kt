/*
 * Shows a dialog of actions for one clip. Before building it, the code scans uiState.takes for
 * clips that overlap this one in time and picks a crossfade partner (same track, both audio) and a
 * link partner (unlinked audio with unlinked video). Sliders keep a local draft that follows the
 * finger and send it through actions only in onValueChangeFinished. speedDraft and showSpeed are
 * owned by the caller, so they outlive this dialog. Deleting a linked video opens a second dialog
 * asking whether its audio goes too. The Done button only closes the dialog, because every control
 * commits its own change.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.prirorio.voice.R
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.FadeCurve
import ru.prirorio.voice.project.FadeEdge

/**
 * CurveChips looks labels up with getValue, so every FadeCurve entry needs a key here or it throws
 * NoSuchElementException.
 */
private val curveLabels = mapOf(
    FadeCurve.LINEAR to "Линейная",
    FadeCurve.CONCAVE to "Вогнутая",
    FadeCurve.CONVEX to "Выпуклая",
    FadeCurve.SOFT_S to "Мягкая S",
    FadeCurve.SHARP_S to "Резкая S",
)

/**
 * The actions of a long-pressed clip: listen to it alone, move it to the playhead, duplicate, link or
 * unlink its audio and video, delete (asking about the linked audio of a video), its note, its speed, the
 * take's gain, its region (the span of its source it plays, from where it starts), its fades with
 * their curves and the curve of its crossfade with an overlapping clip.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TimelineClipSheet(
    take: TakeUi,
    uiState: RecorderUiState,
    speedDraft: MutableFloatState,
    showSpeed: MutableState<Boolean>,
    actions: TimelineActions,
    onDismiss: () -> Unit,
) {
    // Opens LinkedAudioDeleteDialog when set.
    var confirmDelete by remember { mutableStateOf(false) }
    // An exclusive end: the clip spans offsetMillis up to, but not including, this value.
    val end = take.offsetMillis + take.playbackDurationMillis
    // Half-open interval test that excludes the clip itself. Clips that only touch do not count: a
    // take at 1000..3000 and another starting at 3000 fail 3000 < 3000.
    val overlapping = uiState.takes.filter { it.id != take.id && it.offsetMillis < end && take.offsetMillis < it.offsetMillis + it.playbackDurationMillis }
    // Only an audio clip on the same track can be a partner, and the first match in list order
    // wins.
    val crossfadePartner = overlapping.firstOrNull { it.trackId == take.trackId && it.mediaKind == ClipMediaKind.AUDIO && take.mediaKind == ClipMediaKind.AUDIO }
    // An unlinked audio clip pairs with an unlinked video clip that it meets in time (one of the
    // same recording first), and back.
    val linkPartner = overlapping.sortedByDescending { it.sourceId == take.sourceId }.firstOrNull {
        // Comparing as sets requires exactly one audio and one video, so two audio clips never
        // match. The descending sort puts same-source clips (true) before others, and as a stable
        // sort it keeps list order otherwise.
        take.linkGroupId == null && it.linkGroupId == null && it.padChord == null && take.padChord == null &&
            setOf(it.mediaKind, take.mediaKind) == setOf(ClipMediaKind.AUDIO, ClipMediaKind.VIDEO)
    }
    // Dismissing or pressing Done discards only the open drafts; changes already made went through
    // actions.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(take.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.done)) } },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // FlowRow wraps the chips onto more lines when they do not fit.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The label follows uiState.isPlaying, and the chip calls the shared playback
                    // toggle.
                    AssistChip(onClick = actions.onTogglePlayback, label = { Text(if (uiState.isPlaying) "Пауза" else "Прослушать") })
                    // Passes the current playback position as the new offset; no take id is
                    // passed.
                    AssistChip(onClick = { actions.onTrackOffsetChange(uiState.playbackPositionMillis) }, label = { Text("К курсору") })
                    AssistChip(onClick = { actions.onDuplicateClip(take.id) }, label = { Text("Дублировать") })
                    // Shown only for linked clips.
                    if (take.linkGroupId != null) AssistChip(onClick = { actions.onUnlinkClip(take.id) }, label = { Text("Отвязать") })
                    // The ids always go audio first and video second, whichever of the two was
                    // long-pressed.
                    linkPartner?.let { partner ->
                        AssistChip(
                            onClick = {
                                if (take.mediaKind == ClipMediaKind.AUDIO) actions.onLinkClips(take.id, partner.id)
                                else actions.onLinkClips(partner.id, take.id)
                            },
                            label = { Text("Связать") },
                        )
                    }
                    // Only a linked video asks first; everything else is deleted at once with
                    // withAudio = false.
                    AssistChip(
                        onClick = {
                            if (take.mediaKind == ClipMediaKind.VIDEO && take.linkGroupId != null) confirmDelete = true
                            else actions.onDeleteClip(take.id, false)
                        },
                        label = { Text("Удалить", color = studioPlayhead) },
                    )
                }
                // Keyed on take.note, so the draft resets when the saved note changes. Save stays
                // disabled until the draft differs.
                var note by remember(take.note) { mutableStateOf(take.note) }
                OutlinedTextField(
                    note, { note = it }, label = { Text("Заметка") }, singleLine = true,
                    trailingIcon = { TextButton(onClick = { actions.onTakeNoteChange(note) }, enabled = note != take.note) { Text("Сохранить") } },
                )
                // The label shows the committed take.speed, not the draft; tapping toggles the
                // caller-owned slider visibility.
                TextButton(onClick = { showSpeed.value = !showSpeed.value }) { Text("Скорость ×%.2f".format(take.speed)) }
                if (showSpeed.value) {
                    // Linked clips keep one speed up to 2×; a lone video clip may go up to 30×.
                    val maxSpeed = if (take.mediaKind == ClipMediaKind.VIDEO && take.linkGroupId == null) 30f else 2f
                    // The draft is not reset from take.speed here, so it keeps its last value
                    // until the caller changes it. The speed is committed only when a drag ends.
                    Slider(
                        value = speedDraft.floatValue,
                        onValueChange = { speedDraft.floatValue = it },
                        valueRange = 0.5f..maxSpeed,
                        onValueChangeFinished = { actions.onPlaybackSpeedChange(take.id, speedDraft.floatValue) },
                        modifier = Modifier.semantics { contentDescription = "Скорость" },
                    )
                }
                // Gain is offered only for audio clips. It ranges 0 to 4 and is committed through
                // onSetSelectedTakeGain, which takes no take id.
                if (take.mediaKind == ClipMediaKind.AUDIO) {
                    var gain by remember(take.gain) { mutableFloatStateOf(take.gain) }
                    Text("Громкость ×%.2f".format(gain), style = MaterialTheme.typography.bodySmall)
                    Slider(
                        value = gain,
                        onValueChange = { gain = it },
                        valueRange = 0f..4f,
                        onValueChangeFinished = { actions.onSetSelectedTakeGain(gain) },
                        modifier = Modifier.semantics { contentDescription = "Громкость" },
                    )
                }
                // The region's two ends, in the source, with the clip staying where it starts.
                listOf(true to "Начало области", false to "Конец области").forEach { (start, label) ->
                    val millis = if (start) take.trimStartMillis else take.trimEndMillis
                    // Keyed on the stored end, so a committed change from outside replaces the
                    // draft.
                    var draft by remember(millis) { mutableFloatStateOf(millis.toFloat()) }
                    // The shown value follows the draft during a drag, truncated to whole
                    // milliseconds.
                    Text("$label ${draft.toLong()} мс", style = MaterialTheme.typography.bodySmall)
                    // The upper bound takes whichever is larger, durationMillis or trimEndMillis,
                    // so the current end always lies inside the range. Each commit changes one end
                    // and passes the other end and offsetMillis unchanged.
                    Slider(
                        value = draft,
                        onValueChange = { draft = it },
                        valueRange = 0f..maxOf(take.durationMillis, take.trimEndMillis).toFloat(),
                        onValueChangeFinished = {
                            if (start) actions.onTrackRegionChange(take.id, draft.toLong(), take.trimEndMillis, take.offsetMillis)
                            else actions.onTrackRegionChange(take.id, take.trimStartMillis, draft.toLong(), take.offsetMillis)
                        },
                        modifier = Modifier.semantics { contentDescription = label },
                    )
                }
                // A fade covers at most a fifth of the clip, as the session allows.
                val maxFade = (take.playbackDurationMillis / 5).coerceAtLeast(1L).toFloat()
                // For a 12_000 ms clip, maxFade is 2400; for a 3 ms clip, 3 / 5 is 0 and is raised
                // to 1, so the range is never empty.
                listOf(
                    Triple(FadeEdge.IN, take.fadeInMillis, take.fadeInCurve),
                    Triple(FadeEdge.OUT, take.fadeOutMillis, take.fadeOutCurve),
                ).forEach { (edge, millis, curve) ->
                    val label = if (edge == FadeEdge.IN) "Появление" else "Затухание"
                    // Keyed on the stored fade length, so the draft follows committed changes.
                    var draft by remember(millis) { mutableFloatStateOf(millis.toFloat()) }
                    Text("$label ${draft.toLong()} мс", style = MaterialTheme.typography.bodySmall)
                    // A stored fade longer than maxFade is drawn at the slider's end. The commit
                    // sends the draft with the edge's current curve.
                    Slider(
                        value = draft.coerceAtMost(maxFade),
                        onValueChange = { draft = it },
                        valueRange = 0f..maxFade,
                        onValueChangeFinished = { actions.onTrackFadesChange(take.id, edge, draft.toLong(), curve) },
                        modifier = Modifier.semantics { contentDescription = label },
                    )
                    // A curve change sends the stored length, not the draft, so an unfinished drag
                    // is not committed with it.
                    CurveChips(label, curve) { actions.onTrackFadesChange(take.id, edge, millis, it) }
                }
                // No curve is highlighted, because null matches no entry.
                crossfadePartner?.let { partner ->
                    Text("Кроссфейд с ${partner.fileName}", style = MaterialTheme.typography.bodySmall)
                    CurveChips("Кроссфейд", null) { actions.onSetCrossfadeCurve(take.id, partner.id, it) }
                }
            }
        },
    )
    // Drawn beside the clip dialog, not inside it; the Boolean answer is passed straight to
    // onDeleteClip as withAudio.
    if (confirmDelete) LinkedAudioDeleteDialog({ confirmDelete = false }) { actions.onDeleteClip(take.id, it) }
}

/** Asks whether deleting a video takes its linked audio too; [onDelete] gets the answer. */
@Composable
internal fun LinkedAudioDeleteDialog(onDismiss: () -> Unit, onDelete: (withAudio: Boolean) -> Unit) {
    // Each delete button closes the dialog before calling onDelete.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Связанное аудио") },
        text = { Text("Аудио тоже удалить?") },
        confirmButton = { TextButton(onClick = { onDismiss(); onDelete(true) }) { Text("Видео и аудио") } },
        dismissButton = {
            Row {
                // Cancel only closes the dialog; onDelete is not called.
                TextButton(onClick = onDismiss) { Text("Отмена") }
                TextButton(onClick = { onDismiss(); onDelete(false) }) { Text("Только видео") }
            }
        },
    )
}

/** One chip per fade curve; the chips of a group are told apart by its label. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CurveChips(group: String, selected: FadeCurve?, onSelect: (FadeCurve) -> Unit) {
    // FlowRow lets the five chips wrap in narrow dialogs.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Chips follow the enum's declaration order; a null selection highlights none. The group
        // label prefixes each description so same-named chips in different groups stay distinct.
        FadeCurve.entries.forEach { curve ->
            FilterChip(
                selected = curve == selected,
                onClick = { onSelect(curve) },
                label = { Text(curveLabels.getValue(curve)) },
                modifier = Modifier.semantics { contentDescription = "$group: ${curveLabels.getValue(curve)}" },
            )
        }
    }
}
