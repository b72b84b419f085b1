/*
 * Lays out a recorder's timeline: a header with clock, output meter, loop and processed-preview
 * toggles, then a ruler and vertically scrolling lanes of clips, under an overlay that draws the
 * snap guide and playhead. Zoom (dpPerSecond) and horizontal scroll (scrollOffsetMillis) are
 * remembered in TimelineSurface and handed to the zoom and ruler-seek pointer handlers, and every
 * horizontal position is derived from them as (millis - scroll) * pixelsPerMillisecond. Each
 * clip's drag handler reports its preview into the shared drag and snapGuide state, which lane
 * backgrounds, linked clips and the overlay read back. Edits leave only through TimelineActions
 * callbacks; trims are previewed in local state and committed on release.
 */
package ru.prirorio.voice.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.prirorio.voice.pad.ProjectTempo
import ru.prirorio.voice.playback.withVideoPreviewRetriever
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.FadeCurve
import ru.prirorio.voice.project.FadeEdge
import ru.prirorio.voice.project.TrackKind

/** The screen's timeline callbacks, under the names VoiceRecorderScreen has for them. */
class TimelineActions(
    val onSeek: (Long) -> Unit,
    val onSelectTake: (String) -> Unit,
    val onTrackSelectedChange: (String) -> Unit,
    val onShiftTrack: (String, Long) -> Unit,
    val onMoveClipToTrack: (String, String, Long) -> Unit,
    val onTrimTrack: (Long, Long) -> Unit,
    val onTrimAndMoveClip: (String, Long, Long, Long) -> Unit,
    val onTrackOffsetChange: (Long) -> Unit,
    val onTogglePlayback: () -> Unit,
    val onDuplicateClip: (String) -> Unit,
    val onDeleteClip: (String, Boolean) -> Unit,
    val onLinkClips: (String, String) -> Unit,
    val onUnlinkClip: (String) -> Unit,
    val onPlaybackSpeedChange: (String, Float) -> Unit,
    val onTrackFadesChange: (String, FadeEdge, Long, FadeCurve) -> Unit,
    val onSetCrossfadeCurve: (String, String, FadeCurve) -> Unit,
    val onSetSelectedTakeGain: (Float) -> Unit,
    val onSetProcessedPreviewEnabled: (Boolean) -> Unit,
    val onReportError: (String) -> Unit,
    val onTrackRegionChange: (String, Long, Long, Long) -> Unit,
    val onTrackLoopChange: (Boolean) -> Unit,
    val onTakeNoteChange: (String) -> Unit,
)

/** A clip being dragged: its link group moves with it and the lane it is over is lit. */
private class ClipDrag(val takeId: String, val linkGroupId: String?, val pixels: Float, val targetTrackId: String?)

private val RulerHeight = 24.dp
/**
 * Starting zoom, in dp of timeline per second, until a pinch changes it.
 */
private const val DEFAULT_DP_PER_SECOND = 40f
/**
 * Snap reach measured on screen; it is turned into milliseconds at the current zoom, so it keeps
 * the same on-screen width at every zoom.
 */
private val SnapTolerance = 8.dp
/**
 * Each trim handle's width; the clip's name and note are inset by the same width so the handles
 * never cover the text.
 */
private val TrimHandleWidth = 12.dp

/**
 * The tracks as lanes with their clips (waveforms, filmstrips, fades), the ruler, the playhead and
 * a recording's draft. A tap on the ruler seeks; a clip is selected by a press, moved by a drag
 * (onto another lane of its kind too), trimmed by the handles of the selected clip and edited in
 * its sheet after a long press; two fingers zoom and scroll.
 */
@Composable
fun TimelineSurface(uiState: RecorderUiState, actions: TimelineActions) {
    // Density turns the dp-based zoom into pixels for all layout and drawing below.
    val density = LocalDensity.current
    // Zoom in dp per second, passed to the zoom handler and the ruler-seek handler as state.
    val dpPerSecond = remember { mutableFloatStateOf(DEFAULT_DP_PER_SECOND) }
    // Timeline time at the left edge of the clip area; subtracting it from a time gives that
    // time's visible offset.
    val scrollOffsetMillis = remember { mutableLongStateOf(0L) }
    // Width in px of the ruler, which spans the same width as each lane's clip area; it starts at
    // 1 and is never set below 1.
    val viewportWidth = remember { mutableFloatStateOf(1f) }
    // Vertical lane scroll, also handed to the zoom handler.
    val verticalScroll = rememberScrollState()
    // Magnet starts on; the label left of the ruler toggles it and snapping reads it.
    val magnet = remember { mutableStateOf(true) }
    // Snap result a clip drag is previewing; its target time is drawn as a guide line over the
    // lanes.
    var snapGuide by remember { mutableStateOf<SnapResult?>(null) }
    // The clip drag in progress, or null; written by each clip's handler through onDragPreview.
    var drag by remember { mutableStateOf<ClipDrag?>(null) }
    val lanes = TimelineGeometry.lanes(uiState.takes, uiState.tracks)
    val duration = TimelineGeometry.projectDurationMillis(uiState.takes)
    // Example: 40 dp/s on a density of 2.75 gives 110 px/s, so 0.11 px per millisecond.
    val pixelsPerSecond = dpPerSecond.floatValue * density.density
    val pixelsPerMillisecond = pixelsPerSecond / 1_000f
    val scroll = scrollOffsetMillis.longValue
    // Without a project tempo, snapping uses a tempo built from the metronome's bpm.
    val tempo = uiState.projectTempo ?: ProjectTempo(uiState.metronomeBpm)
    // Example: 8 dp at 40 dp/s is 8 * 1000 / 40 = 200 ms; zooming to 80 dp/s halves it to 100 ms,
    // so the reach stays 8 dp wide.
    val tolerance = (SnapTolerance.value * 1_000f / dpPerSecond.floatValue).toLong()
    // Each clip id maps to its start and end, e.g. offset 2000 with a 3000 ms playback length
    // gives [2000, 5000]; these are the magnet targets.
    val edges = uiState.takes.associate { it.id to listOf(it.offsetMillis, it.offsetMillis + it.playbackDurationMillis) }
    // Wrapped in updated states so pointer handlers that keep running read the current tempo and
    // seek callback without restarting.
    val currentTempo = rememberUpdatedState(tempo)
    val currentSeek = rememberUpdatedState(actions.onSeek)
    // Ruler seeks snap to every clip's edges with the current magnet, tolerance and tempo; only
    // the snapped time is kept.
    val currentSnap = rememberUpdatedState { millis: Long ->
        TimelineSnap.point(millis, magnet.value, tolerance, tempo, edges.values.flatten()).timeMillis
    }
    // noReorder starts null and is handed only to the zoom handler.
    val noReorder = remember { mutableStateOf<TrackKind?>(null) }
    // dpPerSecond and scrollOffsetMillis go in twice, in the two places the handler's parameters
    // take them.
    val zoom = TimelineTracksZoomHandler(
        density, duration, verticalScroll, noReorder, dpPerSecond, scrollOffsetMillis, viewportWidth, dpPerSecond, scrollOffsetMillis,
    )
    // The zoom handler covers the whole column, so two-finger gestures act over header, ruler and
    // lanes alike.
    Column(modifier = Modifier.fillMaxSize().testTag("timeline").pointerInput(duration, zoom)) {
        Row(modifier = Modifier.fillMaxWidth().height(32.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Position over total length, both formatted by clockLabel.
            Text(
                "${clockLabel(uiState.playbackPositionMillis)} / ${clockLabel(duration)}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("timeline-clock"),
            )
            // The output meter takes the row's spare width between clock and toggles.
            LevelMeter(uiState.outputPeakDb, Modifier.weight(1f).padding(horizontal = 8.dp).height(4.dp))
            // The icon's tint follows the same loop state the button toggles.
            IconToggleButton(uiState.trackLoopEnabled, actions.onTrackLoopChange) {
                Icon(
                    Icons.Rounded.Repeat, contentDescription = "Повтор клипа", modifier = Modifier.height(18.dp),
                    tint = if (uiState.trackLoopEnabled) studioViolet else studioTextMuted,
                )
            }
            Text("С обработкой", style = MaterialTheme.typography.bodySmall, color = studioTextMuted)
            // Scaled down to fit the 32 dp row; its description repeats the label beside it so the
            // switch is announced on its own.
            Switch(
                checked = uiState.previewProcessed,
                onCheckedChange = actions.onSetProcessedPreviewEnabled,
                modifier = Modifier.scale(0.7f).semantics { contentDescription = "С обработкой" },
            )
        }
        // The magnet label takes TrackLabelWidth like the lane labels below, so x = 0 on the ruler
        // lines up with x = 0 in every lane's clip area.
        Row(modifier = Modifier.fillMaxWidth().height(RulerHeight)) {
            Text(
                "Магнит",
                color = if (magnet.value) studioViolet else studioTextMuted,
                fontSize = 11.sp,
                modifier = Modifier.width(TrackLabelWidth).clickable { magnet.value = !magnet.value }.padding(start = 8.dp, top = 4.dp),
            )
            // Besides drawing, the ruler measures the viewport width used by filmstrips and
            // carries the seek handler, which reads seek and snap through updated states.
            Ruler(
                uiState.playbackPositionMillis, scroll, pixelsPerMillisecond, dpPerSecond.floatValue,
                Modifier.weight(1f).fillMaxHeight().testTag("timeline-ruler")
                    .onSizeChanged { viewportWidth.floatValue = it.width.coerceAtLeast(1).toFloat() }
                    .pointerInput(duration, TimelineRulerSeekHandler(density, duration, currentSeek, currentSnap, scrollOffsetMillis, dpPerSecond)),
            )
        }
        // The lanes fill the remaining height; the overlay canvas shares this Box and sits over
        // them.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(verticalScroll)) {
                // The lane index is handed to each clip's handler alongside the full lane list.
                lanes.forEachIndexed { laneIndex, lane ->
                    val color = Color(lane.colorArgb)
                    Row(modifier = Modifier.fillMaxWidth().height(TrackHeight).padding(vertical = 2.dp)) {
                        // Tapping a label selects that lane's track; the selected track's label is
                        // tinted.
                        Column(
                            modifier = Modifier.width(TrackLabelWidth).fillMaxHeight()
                                .background(if (lane.trackId == uiState.selectedTrackId) studioViolet.copy(alpha = 0.3f) else MaterialTheme.colorScheme.surface)
                                .clickable { actions.onTrackSelectedChange(lane.trackId) }
                                .padding(horizontal = 6.dp),
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(lane.name, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // A track with no peak reads as -120 dB, which LevelMeter draws empty.
                            LevelMeter(uiState.trackPeakDb[lane.trackId] ?: -120f, Modifier.fillMaxWidth().padding(top = 3.dp).height(3.dp))
                        }
                        // clipToBounds cuts clips scrolled past either side; the lane is lit while
                        // a dragged clip targets it.
                        Box(
                            modifier = Modifier.weight(1f).fillMaxHeight().clipToBounds()
                                .background(if (drag?.targetTrackId == lane.trackId) StudioLine else StudioSurface2),
                        ) {
                            // key(take.id) ties the remembered state below to the clip's id, so it
                            // follows the clip when lane order changes and is dropped when the
                            // clip leaves the lane.
                            lane.clips.forEach { take ->
                                key(take.id) {
                                    // The speed draft takes the clip's speed only when this id
                                    // first composes; later speed changes do not reset it.
                                    val speedDraft = remember { mutableFloatStateOf(take.speed) }
                                    val showSpeed = remember { mutableStateOf(false) }
                                    val menuOpen = remember { mutableStateOf(false) }
                                    val lifted = remember { mutableStateOf(false) }
                                    // Drag offsets in px, kept per clip and handed to its handler.
                                    val dragPixels = remember { mutableFloatStateOf(0f) }
                                    val dragPixelsY = remember { mutableFloatStateOf(0f) }
                                    // Horizontal preview shift the handler sets while the clip is
                                    // dragged.
                                    val previewPixels = remember { mutableFloatStateOf(0f) }
                                    // A trim handle under drag: the left edge or not, and its pixels.
                                    var trim by remember { mutableStateOf<Pair<Boolean, Float>?>(null) }
                                    // The clip's own edges are no magnet for it.
                                    val events = edges.filterKeys { it != take.id }.values.flatten()
                                    // Lets the running handler read the current magnet targets
                                    // without a restart.
                                    val currentEvents = rememberUpdatedState(events)
                                    // While a handle is dragged, the clip is drawn with the trim
                                    // start and offset, or the trim end, that the drag would
                                    // commit on release.
                                    val shown = trim?.let { (left, pixels) ->
                                        if (left) TimelineGeometry.trimStartAfterDrag(take, pixels, pixelsPerSecond)
                                            .let { take.copy(trimStartMillis = it.trimStartMillis, offsetMillis = it.offsetMillis) }
                                        else take.copy(trimEndMillis = TimelineGeometry.trimEndAfterDrag(take, pixels, pixelsPerSecond))
                                    } ?: take
                                    // Left edge in px from the clip area's start; negative once
                                    // the clip starts before the scroll position.
                                    val leftPx = (shown.offsetMillis - scroll) * pixelsPerMillisecond
                                    // The handler gets live state holders for values read during a
                                    // gesture, plus plain snapshots of the magnet, tempo and snap
                                    // events.
                                    val handler = TimelineClipDragHandler(
                                        onTakeSelected = { id -> id?.let(actions.onSelectTake) },
                                        take = take,
                                        speedDraftState = speedDraft,
                                        showSpeedState = showSpeed,
                                        clipMenuOpenState = menuOpen,
                                        onSnapPreview = { snapGuide = it },
                                        onDragPreview = { id, group, pixels, target -> drag = id?.let { ClipDrag(it, group, pixels ?: 0f, target) } },
                                        liftedState = lifted,
                                        laneIndex = laneIndex,
                                        lanes = lanes,
                                        pixelsPerSecond = pixelsPerSecond,
                                        snapToleranceMillis = tolerance,
                                        dragPixelsState = dragPixels,
                                        dragPixelsYState = dragPixelsY,
                                        currentMagnetEnabledState = magnet,
                                        currentProjectTempoState = currentTempo,
                                        currentSnapEventsState = currentEvents,
                                        dragPreviewPixelsXState = previewPixels,
                                        magnetEnabled = magnet.value,
                                        projectTempo = tempo,
                                        snapEvents = events,
                                        isVideo = take.hasVideo,
                                        onInvalidEdit = actions.onReportError,
                                        onClipMoved = { id, trackId, offset ->
                                            if (trackId == take.trackId) actions.onShiftTrack(id, offset)
                                            else actions.onMoveClipToTrack(id, trackId, offset)
                                        },
                                    )
                                    // Selection is matched by id against the screen's selected
                                    // take.
                                    val selected = take.id == uiState.selectedTake?.id
                                    Box(
                                        // The selected clip lies over the clips it overlaps, so its handles stay in reach.
                                        modifier = Modifier.timelineSpan(leftPx, shown.playbackDurationMillis * pixelsPerMillisecond)
                                            .zIndex(if (selected) 1f else 0f)
                                            .graphicsLayer {
                                                // Clips of the dragged clip's link group follow it.
                                                val linked = drag?.takeIf { it.takeId != take.id && it.linkGroupId != null && it.linkGroupId == take.linkGroupId }
                                                // A clip moves by its own preview shift plus the
                                                // drag's pixels when another clip of the same
                                                // non-null link group is dragged; the dragged clip
                                                // adds nothing from drag.
                                                translationX = previewPixels.floatValue + (linked?.pixels ?: 0f)
                                                // A lifted clip is drawn at 0.8 alpha.
                                                alpha = if (lifted.value) 0.8f else 1f
                                            }
                                            .semantics { contentDescription = take.fileName }
                                            .pointerInput(take, laneIndex, lanes, pixelsPerSecond, tolerance, magnet.value, tempo, events, block = handler),
                                    ) {
                                        // The body draws the previewed clip, so a trim in progress
                                        // shows at once.
                                        ClipBody(shown, color, selected, leftPx, viewportWidth.floatValue, pixelsPerMillisecond)
                                        // Handles exist only on the selected clip, the left one
                                        // first.
                                        if (selected) listOf(true, false).forEach { left ->
                                            Box(
                                                modifier = Modifier.align(if (left) Alignment.CenterStart else Alignment.CenterEnd)
                                                    .width(TrimHandleWidth).fillMaxHeight().background(studioText.copy(alpha = 0.55f))
                                                    .semantics { contentDescription = if (left) "Начало клипа" else "Конец клипа" }
                                                    .pointerInput(take, pixelsPerSecond) {
                                                        // Horizontal pixels moved so far; reset on each drag
                                                        // start and read again on release.
                                                        var pixels = 0f
                                                        // Press and long press do nothing on a handle; every
                                                        // drag change is consumed.
                                                        detectSinglePointerDrag(
                                                            onPress = {},
                                                            onLongPress = {},
                                                            onDragStart = { pixels = 0f },
                                                            onDrag = { change, amount ->
                                                                change.consume()
                                                                pixels += amount.x
                                                                trim = left to pixels
                                                            },
                                                            onDragEnd = {
                                                                trim = null
                                                                if (left) TimelineGeometry.trimStartAfterDrag(take, pixels, pixelsPerSecond).let {
                                                                    // The left handle commits the new trim start and
                                                                    // offset with the end kept; the right handle passes
                                                                    // the kept start and new end to onTrimTrack, which
                                                                    // carries no clip id, as handles appear only on the
                                                                    // selected clip.
                                                                    actions.onTrimAndMoveClip(take.id, it.trimStartMillis, take.trimEndMillis, it.offsetMillis)
                                                                } else actions.onTrimTrack(take.trimStartMillis, TimelineGeometry.trimEndAfterDrag(take, pixels, pixelsPerSecond))
                                                            },
                                                            onCancel = { trim = null },
                                                        )
                                                    },
                                            )
                                        }
                                    }
                                    if (menuOpen.value) {
                                        // The sheet closes itself by clearing menuOpen.
                                        TimelineClipSheet(take, uiState, speedDraft, showSpeed, actions) { menuOpen.value = false }
                                    }
                                }
                            }
                            // A recording's draft appears on its audio or video lane, starting at
                            // its start time and as wide as the current recording duration.
                            uiState.recordingDraft?.takeIf { lane.trackId == it.audioTrackId || lane.trackId == it.videoTrackId }?.let { draft ->
                                Box(
                                    modifier = Modifier.timelineSpan((draft.startMillis - scroll) * pixelsPerMillisecond, uiState.durationMillis * pixelsPerMillisecond)
                                        .clip(RoundedCornerShape(6.dp)).background(studioPlayhead.copy(alpha = 0.45f)).testTag("recording-draft"),
                                )
                            }
                        }
                    }
                }
            }
            // Drawn over the lanes and outside their scroll, so lines span the whole visible
            // height.
            Canvas(modifier = Modifier.matchParentSize()) {
                // The overlay begins at the column's left edge, so the label width is added to
                // each x.
                val labelWidth = TrackLabelWidth.toPx()
                fun line(millis: Long, color: Color) {
                    val x = labelWidth + TimelineGeometry.playheadViewportX(millis, scroll, pixelsPerMillisecond)
                    // A line whose x falls left of the clip area, behind the labels, is not drawn.
                    if (x >= labelWidth) drawLine(color, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2.dp.toPx())
                }
                snapGuide?.targetMillis?.let { line(it, studioViolet) }
                // The playhead is drawn after the guide, so it lies on top where they meet.
                line(uiState.playbackPositionMillis, studioPlayhead)
            }
        }
    }
}

/** Places the content at leftPx with widthPx, taking no width from its parent. */
private fun Modifier.timelineSpan(leftPx: Float, widthPx: Float) = layout { measurable, constraints ->
    val placeable = measurable.measure(Constraints.fixed(widthPx.roundToInt().coerceAtLeast(1), constraints.maxHeight))
    // Reporting a width of 0 keeps the parent from growing; placement at leftPx may be negative or
    // past the lane, where clipping trims it. The width is at least 1 px, so a zero-length span
    // still measures.
    layout(0, constraints.maxHeight) { placeable.place(leftPx.roundToInt(), 0) }
}

/**
 * Minutes, seconds and tenths: 83456 ms gives 83456 / 60000 = 1, 83 % 60 = 23 and 834 % 10 = 4, so
 * "1:23.4".
 */
private fun clockLabel(millis: Long) = "%d:%02d.%d".format(millis / 60_000, millis / 1_000 % 60, millis / 100 % 10)

/** A level bar over the last 60 dB. */
@Composable
private fun LevelMeter(peakDb: Float, modifier: Modifier) {
    Box(modifier = modifier.clip(RoundedCornerShape(2.dp)).background(StudioLine)) {
        // Fill fraction: -60 dB or below is empty, -30 dB fills half, 0 dB and up is full; above
        // -1 dB the bar switches to the playhead color.
        Box(
            modifier = Modifier.fillMaxHeight().fillMaxWidth(((peakDb + 60f) / 60f).coerceIn(0f, 1f))
                .background(if (peakDb > -1f) studioPlayhead else studioViolet),
        )
    }
}

/** Second ticks (spaced at least 48 dp apart) with their times, and the playhead. */
@Composable
private fun Ruler(playheadMillis: Long, scroll: Long, pixelsPerMillisecond: Float, dpPerSecond: Float, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    Canvas(modifier = modifier.background(StudioSurface)) {
        // The first step whose width in dp reaches 48, else 120 s; at 40 dp/s one second is 40 dp
        // and two are 80 dp, so ticks fall every 2 s.
        val stepMillis = 1_000L * (listOf(1, 2, 5, 10, 30, 60).firstOrNull { it * dpPerSecond >= 48f } ?: 120)
        // First tick at or before the scroll time: scroll 4500 with a 2000 ms step starts at 4000,
        // slightly left of the edge.
        var tick = scroll / stepMillis * stepMillis
        while (true) {
            val x = (tick - scroll) * pixelsPerMillisecond
            // Ticks stop past the right edge; one starting just left of the edge is still drawn.
            if (x > size.width) break
            // Tick marks take the lower 45% so the time text fits above them.
            drawLine(StudioTextMuted, Offset(x, size.height * 0.55f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
            drawText(measurer, "%d:%02d".format(tick / 60_000, tick / 1_000 % 60), Offset(x + 3.dp.toPx(), 0f), TextStyle(color = StudioTextMuted, fontSize = 9.sp))
            tick += stepMillis
        }
        // The playhead is not clamped and simply falls outside the ruler when off screen.
        val playhead = (playheadMillis - scroll) * pixelsPerMillisecond
        drawLine(studioPlayhead, Offset(playhead, 0f), Offset(playhead, size.height), strokeWidth = 2.dp.toPx())
    }
}

/** The clip's box: filmstrip or waveform, fade ramps, its name and note, and a border when selected. */
@Composable
private fun ClipBody(take: TakeUi, color: Color, selected: Boolean, leftPx: Float, viewportWidthPx: Float, pixelsPerMillisecond: Float) {
    val shape = RoundedCornerShape(6.dp)
    // Waveform, name and note share one ink derived from the lane color.
    val ink = waveformColorFor(color)
    Box(
        modifier = Modifier.fillMaxSize().clip(shape).background(color.copy(alpha = 0.85f))
            .then(if (selected) Modifier.border(2.dp, studioText, shape) else Modifier),
    ) {
        // Local copies let the null checks below smart-cast the paths.
        val video = take.videoPath
        val audio = take.audioPath
        // A clip whose kind has no matching path draws only its color, fades and text.
        when {
            take.mediaKind == ClipMediaKind.VIDEO && video != null -> Filmstrip(video, take, leftPx, viewportWidthPx)
            take.mediaKind == ClipMediaKind.AUDIO && audio != null -> Waveform(audio, take, ink)
        }
        Canvas(modifier = Modifier.fillMaxSize()) {
            fun ramp(millis: Long, curve: FadeCurve, fadeIn: Boolean) {
                // A zero-length fade has no width and draws nothing.
                val width = millis * pixelsPerMillisecond
                if (width <= 0f) return
                // The part above the gain curve is shaded: fully at the clip's edge, not at all
                // where the fade ends.
                val path = Path().apply {
                    // The path starts at the top corner of the fade's edge.
                    moveTo(if (fadeIn) 0f else size.width, 0f)
                    // Seventeen points from progress 0 at the clip's edge to 1 where the fade
                    // ends; a fade-out is mirrored from the right side.
                    for (step in 0..16) {
                        val progress = step / 16f
                        // y = height * (1 - gain): gain 1 sits at the top, gain 0 at the bottom.
                        lineTo(if (fadeIn) progress * width else size.width - progress * width, size.height * (1f - curve.gain(progress)))
                    }
                    // Closing back to the top corner bounds the area between the top edge and the
                    // gain curve.
                    close()
                }
                drawPath(path, Color.Black.copy(alpha = 0.35f))
            }
            ramp(take.fadeInMillis, take.fadeInCurve, true)
            ramp(take.fadeOutMillis, take.fadeOutCurve, false)
        }
        Text(
            take.fileName,
            color = ink,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = TrimHandleWidth, vertical = 2.dp),
        )
        // The note goes on the line under the name.
        if (take.note.isNotEmpty()) Text(
            take.note, color = ink, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = TrimHandleWidth, end = TrimHandleWidth, top = 16.dp),
        )
    }
}

/** Min/max peaks of the clip's trimmed source, from the shared peak cache, scaled to its reference. */
@Composable
private fun Waveform(path: String, take: TakeUi, ink: Color) {
    // Loaded on the IO dispatcher once per path; a failed load yields null, and nothing is drawn
    // until peaks exist.
    val peaks by produceState<WaveformPeakSource?>(null, path) {
        value = withContext(Dispatchers.IO) { runCatching { WaveformPeaks.load(File(path)) }.getOrNull() }
    }
    Canvas(modifier = Modifier.fillMaxSize().testTag("waveform")) {
        val source = peaks ?: return@Canvas
        // One bucket per 2 dp, between 1 and 4096: a 300 px clip at 2 px per dp uses 300 / 4 = 75
        // buckets.
        val buckets = (size.width / 2.dp.toPx()).toInt().coerceIn(1, 4_096)
        val middle = size.height / 2f
        // Only the trimmed source range is queried, so the waveform matches the part of the source
        // the clip plays.
        source.queryCached(take.trimStartMillis.toDouble(), take.trimEndMillis.toDouble(), buckets).forEachIndexed { index, peak ->
            val x = (index + 0.5f) * size.width / buckets
            // Maxima are drawn only above the middle and minima only below; a peak equal to the
            // reference amplitude reaches the edge.
            val top = middle - (peak.maximum / source.referenceAmplitude).coerceIn(0f, 1f) * middle
            val bottom = middle - (peak.minimum / source.referenceAmplitude).coerceIn(-1f, 0f) * middle
            // Each bar is at least 1 px tall, so silent stretches still show a line.
            drawLine(ink, Offset(x, top), Offset(x, bottom.coerceAtLeast(top + 1f)), strokeWidth = 1.dp.toPx())
        }
    }
}

/** Frames of the visible part of a video clip, decoded off the main thread into the shared cache. */
@Composable
private fun Filmstrip(path: String, take: TakeUi, leftPx: Float, viewportWidthPx: Float) {
    // Zero until the canvas first reports its size; keys with zero height are skipped when
    // decoding.
    var stripSize by remember { mutableStateOf(IntSize.Zero) }
    // 16:9 is assumed until the video's metadata is read, and again when the path changes.
    var aspect by remember(path) { mutableFloatStateOf(16f / 9f) }
    // Frames decoded for this strip; drawing reads it, so each new frame redraws the strip.
    val decoded = remember(path) { mutableStateMapOf<FilmstripFrameKey, ImageBitmap>() }
    // Tiles are chosen from the strip's size, the frame aspect, where the clip sits in the
    // viewport and its trimmed range.
    val tiles = FilmstripGeometry.visibleTiles(
        stripSize.width.toFloat(), stripSize.height.toFloat(), aspect, leftPx, viewportWidthPx, take.trimStartMillis, take.trimEndMillis,
    )
    // Keys hold pixel sizes too, so a resize yields new keys and new decodes.
    val keys = tiles.map { FilmstripFrameKey(path, it.sourceTimeMillis, it.tileWidthPx.roundToInt(), stripSize.height) }
    // Relaunched whenever the key list changes, which cancels the decoding for the old list.
    LaunchedEffect(keys) {
        // A failed open or decode ends quietly; tiles then fall back to cached frames or a
        // placeholder.
        runCatching {
            withVideoPreviewRetriever { retriever ->
                retriever.setDataSource(path)
                // Absent or non-numeric metadata counts as 0.
                fun metadata(key: Int) = retriever.extractMetadata(key)?.toIntOrNull() ?: 0
                aspect = FilmstripGeometry.displayAspect(
                    metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                    metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION),
                )
                // Already cached keys and zero-sized tiles are skipped.
                keys.filter { FilmstripFrameCache.get(it) == null && it.widthPx > 0 && it.heightPx > 0 }.forEach { key ->
                    val micros = key.sourceTimeMillis * 1_000
                    // From API 27 the frame is scaled during decoding; before that the full frame
                    // is decoded and then scaled.
                    val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may lie off
                        // the tile's exact time.
                        retriever.getScaledFrameAtTime(micros, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, key.widthPx, key.heightPx)
                    } else {
                        retriever.getFrameAtTime(micros, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                            ?.let { Bitmap.createScaledBitmap(it, key.widthPx, key.heightPx, true) }
                    }
                    // The shared cache serves other strips of the same file; the local map
                    // triggers this strip's redraw.
                    frame?.asImageBitmap()?.let {
                        FilmstripFrameCache.put(key, it)
                        decoded[key] = it
                    }
                }
            }
        }
    }
    Canvas(modifier = Modifier.fillMaxSize().onSizeChanged { stripSize = it }) {
        tiles.forEachIndexed { index, tile ->
            val frame = decoded[keys[index]] ?: FilmstripFrameCache.get(keys[index]) ?: FilmstripFrameCache.nearest(path, tile.sourceTimeMillis)
            if (frame != null) {
                // The image starts visibleOffsetPx before the tile's visible left edge, so a tile
                // cut by the viewport shows the matching part of its frame.
                drawImage(
                    frame,
                    dstOffset = IntOffset((tile.leftPx - tile.visibleOffsetPx).roundToInt(), 0),
                    dstSize = IntSize(tile.tileWidthPx.roundToInt(), size.height.toInt()),
                )
            } else {
                // Without any frame the visible part is shaded, inset 1 px per side so neighboring
                // tiles stay apart.
                drawRect(Color.Black.copy(alpha = 0.25f), Offset(tile.leftPx + 1f, 0f), Size(tile.visibleWidthPx - 2f, size.height))
            }
        }
    }
}
