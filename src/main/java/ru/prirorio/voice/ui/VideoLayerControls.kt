/*
 * Builds the editing panel for the selected video or image layer and for the project's frame. It
 * reads everything from RecorderUiState and sends every project change out through a
 * VideoLayerActions bundle of callbacks. Per-layer edits whose callbacks carry no id first select
 * the layer with onSelectVideoTrack and then call the specific callback, so that order must be
 * kept. The panel keeps only local drafts of its own: the title text, the layer menu flag and each
 * slider's value, which is sent only when the slider is let go.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.prirorio.voice.project.VideoOptions
import ru.prirorio.voice.project.VisualAdjustments

/** What the preview's gestures and the layer controls do to the video layers. */
class VideoLayerActions(
    val onVideoTransformChange: (String, Float, Float, Float, Float) -> Unit,
    val onVideoRotationChange: (String, Float, Float, Float, Float) -> Unit,
    val onUpdateVisualAdjustments: (String, VisualAdjustments) -> Unit,
    val onResetVideoEdits: () -> Unit,
    val onPromoteVideoLayer: (String) -> Unit,
    val onSelectVideoTrack: (String) -> Unit,
    val onVideoFilterChange: (String) -> Unit,
    val onVideoMirroredChange: (Boolean) -> Unit,
    val onVideoCropChange: (Boolean) -> Unit,
    val onVideoAspectChange: (String) -> Unit,
    val onVideoBackgroundBlurChange: (Boolean) -> Unit,
    val onVideoTextOverlayChange: (String) -> Unit,
    val onMoveVideoTextOverlay: (Float, Float) -> Unit,
    val onVideoQualityChange: (String) -> Unit,
    val onVideoSubtitlesChange: (Boolean) -> Unit,
)

/**
 * The controls of the selected video or image layer: the tracks with a layer at the playhead to
 * choose from (top first), its place in the stack, scale, rotation, position, brightness, contrast
 * and saturation, a filter, mirroring and filling the frame, and "Сбросить изображение"; above them
 * the project's frame: its aspect, the blurred background, the clips' notes as subtitles, the title
 * and the camera's quality. A slider's value is kept when it is let go.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun VideoLayerControls(uiState: RecorderUiState, actions: VideoLayerActions) {
    /**
     * These are the layers showing at the playhead, bottom first, as visibleLayers sorts them.
     */
    val layers = visibleLayers(uiState.takes, uiState.playbackPositionMillis)
    /**
     * A selected audio clip counts as no selection, so only the frame controls and a hint are
     * shown.
     */
    val take = uiState.selectedTake?.takeIf { it.isVisualLayer }
    /**
     * The panel is capped at 340dp, and anything taller scrolls inside it.
     */
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The list is reversed so the top layer's chip comes first, and a chip is marked only
            // when its layer is the selected take.
            layers.asReversed().forEach { layer ->
                FilterChip(selected = layer.id == take?.id, onClick = { actions.onSelectVideoTrack(layer.id) }, label = { Text(layer.trackName) })
            }
        }
        val options = uiState.videoOptions
        // Each aspect chip is labelled with its own SIZES key, and that key is the value sent.
        Chips(VideoOptions.SIZES.keys, options.aspect, { it }, actions.onVideoAspectChange)
        Chips(VideoOptions.QUALITIES, options.quality, { "Камера $it" }, actions.onVideoQualityChange)
        LayerSwitch("Размытый фон", options.backgroundBlur, actions.onVideoBackgroundBlurChange)
        LayerSwitch("Субтитры", options.subtitles, actions.onVideoSubtitlesChange)
        // The draft is keyed to the saved title, so a new saved title replaces whatever was being
        // typed. Typing stays local until "Готово", which is enabled only while the draft differs.
        var title by remember(options.title) { mutableStateOf(options.title) }
        OutlinedTextField(
            title, { title = it }, label = { Text("Титр") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            trailingIcon = { TextButton(onClick = { actions.onVideoTextOverlayChange(title) }, enabled = title != options.title) { Text("Готово") } },
        )
        // Returning the hint's Unit from the Column lambda ends the panel here, after the frame
        // controls have been drawn.
        if (take == null) return@Column Text("Выберите видео", color = studioTextMuted)
        // The filter is the look the clip's adjustments match, if any.
        Chips(FILTER_NAMES.keys, VisualAdjustments.FILTERS.entries.firstOrNull { it.value == take.visualAdjustments }?.key, FILTER_NAMES::getValue) {
            // onVideoFilterChange takes no id, so the layer is selected first. If the adjustments
            // match none of the FILTERS looks, the selection is null and no chip is marked.
            actions.onSelectVideoTrack(take.id); actions.onVideoFilterChange(it)
        }
        // Mirroring and filling use the same select-then-change order, because their callbacks
        // also act on the selected clip.
        LayerSwitch("Зеркально", take.videoMirrored) { actions.onSelectVideoTrack(take.id); actions.onVideoMirroredChange(it) }
        LayerSwitch("Заполнить кадр", take.videoFill) { actions.onSelectVideoTrack(take.id); actions.onVideoCropChange(it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(take.fileName, color = studioText, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Box {
                var menu by remember { mutableStateOf(false) }
                IconButton(onClick = { menu = true }) { Icon(Icons.Rounded.Layers, contentDescription = "Порядок слоёв", tint = Color.White) }
                // The menu flag is remembered by position and not by take, so switching layers
                // while it is open keeps it open.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // A single promote call moves this layer up.
                    DropdownMenuItem(text = { Text("Поднять слой") }, onClick = { menu = false; actions.onPromoteVideoLayer(take.id) })
                    // Every other layer of the playhead goes up, in its order, so this one ends below them.
                    DropdownMenuItem(
                        text = { Text("Опустить слой") },
                        onClick = { menu = false; layers.filter { it.id != take.id }.forEach { actions.onPromoteVideoLayer(it.id) } },
                    )
                }
            }
            // The reset acts on the session's selected clip, so this layer is selected first.
            TextButton(onClick = { actions.onSelectVideoTrack(take.id); actions.onResetVideoEdits() }) {
                Icon(Icons.Rounded.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(4.dp))
                Text("Сбросить изображение")
            }
        }
        // The current values are read once, so each slider resends the other three unchanged
        // alongside its own.
        val scale = take.videoScale
        val x = take.videoOffsetXNormalized
        val y = take.videoOffsetYNormalized
        // Shown within a half turn either way; the session keeps any angle below a full turn.
        val rotation = ((take.videoRotationDegrees % 360f) + 540f) % 360f - 180f
        // Because the transform callbacks receive the folded rotation, moving scale or offset also
        // stores the angle in the -180..180 form.
        LayerSlider("Масштаб", scale, 0.2f..4f) { actions.onVideoTransformChange(take.id, it, rotation, x, y) }
        // For example, a stored -190 is shown as 170: -190 % 360 is -190, plus 540 gives 350, 350
        // % 360 is 350, and minus 180 gives 170.
        LayerSlider("Поворот", rotation, -180f..180f) { actions.onVideoRotationChange(take.id, scale, it, x, y) }
        LayerSlider("Сдвиг по горизонтали", x, -2f..2f) { actions.onVideoTransformChange(take.id, scale, rotation, it, y) }
        LayerSlider("Сдвиг по вертикали", y, -2f..2f) { actions.onVideoTransformChange(take.id, scale, rotation, x, it) }
        val adjustments = take.visualAdjustments
        // copy replaces one field and keeps the others. It builds on the adjustments read at this
        // composition, not on any change still pending.
        LayerSlider("Яркость", adjustments.brightness, -1f..1f) { actions.onUpdateVisualAdjustments(take.id, adjustments.copy(brightness = it)) }
        LayerSlider("Контраст", adjustments.contrast, 0f..2f) { actions.onUpdateVisualAdjustments(take.id, adjustments.copy(contrast = it)) }
        LayerSlider("Насыщенность", adjustments.saturation, 0f..2f) { actions.onUpdateVisualAdjustments(take.id, adjustments.copy(saturation = it)) }
    }
}

/**
 * The keys are the filter ids sent to onVideoFilterChange. A look in VisualAdjustments.FILTERS
 * without an entry here gets no chip.
 */
private val FILTER_NAMES = mapOf("none" to "Без фильтра", "mono" to "Чёрно-белый", "vivid" to "Яркий")

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Chips(values: Collection<String>, selected: String?, label: (String) -> String, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { FilterChip(selected = it == selected, onClick = { onSelect(it) }, label = { Text(label(it)) }) }
    }
}

@Composable
private fun LayerSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = studioText, modifier = Modifier.weight(1f))
        // The label is set as the switch's description, so the switch can be found by its text.
        Switch(checked, onChange, modifier = Modifier.semantics { contentDescription = label })
    }
}

/**
 * The slider shows and moves a local draft, and reports once, on release.
 */
@Composable
private fun LayerSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    // The draft is keyed to the incoming value, so when the state changes it replaces the draft,
    // and a drag changes only the draft.
    var draft by remember(value) { mutableFloatStateOf(value) }
    // The label shows the draft with two decimals, so it follows the thumb during a drag.
    Text("$label %.2f".format(draft), color = studioText, style = MaterialTheme.typography.bodySmall)
    // The thumb is clamped but the label is not. For example, a stored scale of 5 puts the thumb
    // at 4 while the label reads 5.00, and a release sends the clamped value.
    Slider(
        value = draft.coerceIn(range),
        onValueChange = { draft = it },
        valueRange = range,
        onValueChangeFinished = { onChange(draft.coerceIn(range)) },
        modifier = Modifier.semantics { contentDescription = label },
    )
}
