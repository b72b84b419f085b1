package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong
import ru.prirorio.voice.R
import ru.prirorio.voice.pad.ChordQuality
import ru.prirorio.voice.pad.PadChord
import ru.prirorio.voice.pad.PadChordText
import ru.prirorio.voice.pad.PadCommand
import ru.prirorio.voice.pad.PadDegree
import ru.prirorio.voice.pad.PadLocalNote
import ru.prirorio.voice.pad.PadTimbre
import ru.prirorio.voice.project.TrackKind

/**
 * The pad controls, opened from the processing panel. The current pad track is the selected track
 * if it is one, else the newest; its chords are listed to select one. A chord (a bar long at the
 * project tempo, on a new pad track if there is none) or a typed sequence goes in at the cursor;
 * the selected chord is changed in the editor or gets a local note at the cursor; the track's sound
 * and octave apply at once; and a guitar track's chords are recognised onto the current pad track.
 * Chords made or changed here are manual (anchored): recognition keeps them.
 */
@Composable
internal fun PadControls(
    uiState: RecorderUiState,
    onPadCommand: (PadCommand) -> Unit,
    onSelectTrack: (String) -> Unit,
    onSelectTake: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Pad tracks are those with padSettings, kept in track order.
    val pads = uiState.tracks.filter { it.padSettings != null }.sortedBy { it.order }
    // This is the selected track if it is a pad, else the last pad in order. It is null when there
    // is no pad track.
    val pad = pads.firstOrNull { it.id == uiState.selectedTrackId } ?: pads.lastOrNull()
    // Chords are sorted by timeline start, so the chips read in playback order.
    val chords = uiState.takes.filter { it.trackId == pad?.id && it.padChord != null }.sortedBy { it.offsetMillis }
    // This is non-null only when the selected take is one of this pad's chords. Otherwise the edit
    // and note buttons are disabled.
    val selected = chords.firstOrNull { it.id == uiState.selectedTake?.id }
    val cursor = uiState.playbackPositionMillis
    // The picker starts at root 0 with the other PadChord fields at their defaults.
    var picked by remember { mutableStateOf(PadChord(0)) }
    var sequence by remember { mutableStateOf("") }
    // Seconds are kept as raw text so partial input stays editable; each below is the parsed
    // value.
    var seconds by remember { mutableStateOf("2") }
    var editing by remember { mutableStateOf<PadChord?>(null) }
    var note by remember { mutableStateOf<Int?>(null) }
    var recognising by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("Назад") }
        Text("Pad", fontSize = 15.sp)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        pads.forEach { FilterChip(it == pad, { onSelectTrack(it.id) }, { Text(it.name) }) }
        TextButton(onClick = { onPadCommand(PadCommand.CreateEmpty) }) { Text("+ Pad") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        chords.forEach { take ->
            val chord = checkNotNull(take.padChord)
            // "?" marks an uncertain chord. The offset is shown in seconds with one decimal: 12
            // 345 ms gives 12.3, with the default locale's decimal separator.
            val label = chord.label + (if (chord.uncertain) "?" else "") + " · %.1f с".format(take.offsetMillis / 1000.0)
            FilterChip(take == selected, { onSelectTake(take.id) }, { Text(label) })
        }
    }
    uiState.padKeyLabel?.let { Text("Тональность: $it", fontSize = 13.sp, color = studioTextMuted) }
    Row {
        // Editing a copy of the selected chord opens the editor dialog below.
        TextButton(onClick = { editing = selected?.padChord }, enabled = selected != null) { Text("Сменить аккорд") }
        // A local note starts at the cursor, inside the selected chord, and lasts to the chord's end.
        val inside = selected != null && cursor in selected.offsetMillis until selected.offsetMillis + selected.playbackDurationMillis
        // The note starts at MIDI 60 plus the chord root, so root 0 gives 60. The dialog then
        // steps by semitones.
        TextButton(onClick = { note = 60 + checkNotNull(selected?.padChord).root }, enabled = inside) { Text("Добавить ноту") }
    }
    ChordPicker(picked) { picked = it }
    // One bar is 60 000 × beats per bar / bpm in whole ms: 4 beats at 120 bpm give 2 000. With no
    // pad track, CreateManual gets the tempo instead of a length.
    TextButton(onClick = {
        val chord = picked.copy(anchored = true)
        val bar = 60_000L * uiState.metronomeNumerator / uiState.metronomeBpm
        onPadCommand(if (pad == null) PadCommand.CreateManual(chord, uiState.metronomeBpm) else PadCommand.AddChord(pad.id, chord, bar))
    }) { Text("Добавить аккорд у курсора") }
    // A null result marks the field as an error only once something is typed, and it disables
    // adding.
    val typed = PadChordText.parse(sequence)
    // A comma or a point works as the decimal separator, so "1,5" gives 1 500 ms. Text that is not
    // a number, or rounds outside 1 ms..24 h, gives null.
    val each = seconds.replace(',', '.').toDoubleOrNull()?.let { (it * 1000).roundToLong() }?.takeIf { it in 1L..86_400_000L }
    OutlinedTextField(
        sequence, { sequence = it }, Modifier.fillMaxWidth(), singleLine = true, isError = sequence.isNotBlank() && typed == null,
        label = { Text("Последовательность аккордов") }, placeholder = { Text("Am F C G") },
    )
    OutlinedTextField(
        seconds, { seconds = it }, Modifier.fillMaxWidth(), singleLine = true, isError = each == null,
        label = { Text("Длительность каждого аккорда, сек") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    // The button is enabled only when pad, typed and each are all non-null, which the checkNotNull
    // calls restate.
    TextButton(onClick = { onPadCommand(PadCommand.AddSequence(checkNotNull(pad).id, checkNotNull(typed), checkNotNull(each))) }, enabled = pad != null && typed != null && each != null) {
        Text("Добавить у курсора")
    }
    pad?.padSettings?.let { settings ->
        Text("Звук и октава: ${pad.name}", fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The timbre is stored by its enum name, so the chips compare names.
            PadTimbre.entries.forEach { timbre ->
                FilterChip(settings.timbre == timbre.name, { onPadCommand(PadCommand.ChangeSettings(pad.id, settings.copy(timbre = timbre.name))) }, { Text(timbre.label) })
            }
        }
        // The base octave, named by its C.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (2..5).forEach { octave ->
                FilterChip(settings.baseOctave == octave, { onPadCommand(PadCommand.ChangeSettings(pad.id, settings.copy(baseOctave = octave))) }, { Text("C$octave") })
            }
        }
    }
    // This is disabled while an analysis runs. The dialog below is shown anyway whenever padBusy
    // is set.
    TextButton(onClick = { recognising = true }, enabled = !uiState.padBusy) { Text("Создать Pad из аудиодорожки") }

    editing?.let { chord ->
        var draft by remember(chord) { mutableStateOf(chord) }
        // State inside this block lives only while the dialog is shown, so each opening starts on
        // "Аккорд".
        var mode by remember { mutableStateOf(PadEditorMode.CHORD) }
        // The editor opens only for a chord of the current pad, so pad has settings here when the
        // chord has no override.
        val degrees = draft.degreesOverride ?: checkNotNull(pad?.padSettings).degrees
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(draft.label) },
            text = {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(mode == PadEditorMode.CHORD, { mode = PadEditorMode.CHORD }, { Text("Аккорд") })
                        FilterChip(mode == PadEditorMode.SOUND, { mode = PadEditorMode.SOUND }, { Text("Состав") })
                    }
                    if (mode == PadEditorMode.CHORD) ChordPicker(draft) { draft = it } else {
                        // The chord's own degrees; without them it follows the track's.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Only these five degrees can be toggled; any other degree in the list
                            // is kept.
                            listOf(1, 3, 5, 7, 9).forEach { degree ->
                                val on = degrees.any { it.degree == degree }
                                // The first toggle copies the track's degrees into the chord's own
                                // override.
                                val next = if (on) degrees.filter { it.degree != degree } else degrees + PadDegree(degree)
                                // A toggle that would leave no degree is disabled, so an override
                                // is never empty. The list is kept sorted by PadDegreeComparator.
                                FilterChip(on, { draft = draft.copy(degreesOverride = next.sortedWith(PadDegreeComparator())) }, { Text("$degree") }, enabled = next.isNotEmpty())
                            }
                        }
                        // A null override makes the chord follow the track's degrees again.
                        TextButton(onClick = { draft = draft.copy(degreesOverride = null) }) { Text("Вернуть состав дорожки") }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    editing = null
                    onPadCommand(PadCommand.ChangeChord(checkNotNull(selected).id, draft.copy(uncertain = false, anchored = true)))
                }) { Text("Применить") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Отмена") } },
        )
    }

    // The name is the pitch class label plus midi / 12 − 1, so 61 shows root 1 in octave 4. The
    // local offset counts from the chord's own start: with the chord at 10 000 ms, trim start 500,
    // speed 2 and the cursor at 11 000, it is 500 + 1 000 × 2 = 2 500. The note runs to
    // trimEndMillis.
    note?.let { midi ->
        AlertDialog(
            onDismissRequest = { note = null },
            title = { Text("Локальная нота") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The − and + buttons keep the note within MIDI 24..108.
                    TextButton(onClick = { note = midi - 1 }, enabled = midi > 24) { Text("−") }
                    Text(PadChord(midi % 12).label + (midi / 12 - 1))
                    TextButton(onClick = { note = midi + 1 }, enabled = midi < 108) { Text("+") }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    note = null
                    val take = checkNotNull(selected)
                    val chord = checkNotNull(take.padChord)
                    // From timeline time to the chord's own time, through its trim and speed.
                    val offset = take.trimStartMillis + ((cursor - take.offsetMillis) * take.speed).roundToLong()
                    val local = PadLocalNote(midi, offset, take.trimEndMillis - offset)
                    onPadCommand(PadCommand.ChangeChord(take.id, chord.copy(localNotes = chord.localNotes + local)))
                }) { Text("Добавить") }
            },
            dismissButton = { TextButton(onClick = { note = null }) { Text("Отмена") } },
        )
    }

    // Kept open while the analysis runs; its end, or "Отменить", closes it.
    if (recognising || uiState.padBusy) {
        // Sources are audio tracks that are not pads.
        val sources = uiState.tracks.filter { it.kind == TrackKind.AUDIO && it.padSettings == null }.sortedBy { it.order }
        // The first source is preselected at opening. Being keyed to nothing, the choice persists
        // only while the dialog stays shown.
        var guitar by remember { mutableStateOf(sources.firstOrNull()?.id) }
        var hinted by remember { mutableStateOf(false) }
        // While padBusy, dismissing only clears recognising, so the dialog stays until the
        // analysis ends or "Отменить" is pressed.
        AlertDialog(
            onDismissRequest = { recognising = false },
            title = { Text("Создать Pad из аудиодорожки") },
            text = {
                if (uiState.padBusy) Text("Распознавание: ${uiState.padProgress} %") else Column {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        sources.forEach { FilterChip(it.id == guitar, { guitar = it.id }, { Text(it.name) }) }
                    }
                    // The chord picked for adding can pin the start.
                    FilterChip(hinted, { hinted = !hinted }, { Text(stringResource(R.string.pad_starting_chord) + ": " + picked.label) })
                }
            },
            confirmButton = {
                if (!uiState.padBusy) TextButton(onClick = {
                    recognising = false
                    onPadCommand(PadCommand.Analyze(checkNotNull(guitar), uiState.metronomeBpm, picked.takeIf { hinted }, pad?.id))
                }, enabled = guitar != null) { Text("Распознать гитару") }
            },
            dismissButton = {
                if (uiState.padBusy) TextButton(onClick = { onPadCommand(PadCommand.CancelAnalysis) }) { Text("Отменить") }
                else TextButton(onClick = { recognising = false }) { Text("Отмена") }
            },
        )
    }
}

/** The root ("Тоника аккорда") and quality of [chord]; major shows as "maj". */
@Composable
private fun ChordPicker(chord: PadChord, onChange: (PadChord) -> Unit) {
    Text(stringResource(R.string.pad_chord_root), fontSize = 13.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        (0..11).forEach { root -> FilterChip(chord.root == root, { onChange(chord.copy(root = root)) }, { Text(PadChord(root).label) }) }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A quality with an empty suffix shows as "maj".
        ChordQuality.entries.forEach { quality ->
            FilterChip(chord.quality == quality, { onChange(chord.copy(quality = quality)) }, { Text(quality.suffix.ifEmpty { "maj" }) })
        }
    }
}
