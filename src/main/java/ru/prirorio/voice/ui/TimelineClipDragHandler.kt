/*
 * Turns pointer gestures on one timeline clip into selection, a clip menu and drag-to-move. A tap
 * selects the take, and a long press also opens the clip menu with the speed draft set from the
 * take. While dragging, X and Y pixel totals kept in shared states choose a target lane and a
 * snapped start time, which go out through onSnapPreview and onDragPreview. On release the same
 * totals decide the drop, and then the drag states are zeroed and both previews cleared.
 */
package ru.prirorio.voice.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import ru.prirorio.voice.pad.ProjectTempo

/** Обработчик нажатия, долгого нажатия и перетаскивания клипа по таймлайну. */
internal class TimelineClipDragHandler(
    private val onTakeSelected: (String?) -> Unit,
    private val take: TakeUi,
    private val speedDraftState: MutableFloatState,
    private val showSpeedState: MutableState<Boolean>,
    private val clipMenuOpenState: MutableState<Boolean>,
    private val onSnapPreview: (SnapResult?) -> Unit,
    private val onDragPreview: (String?, String?, Float?, String?) -> Unit,
    private val liftedState: MutableState<Boolean>,
    private val laneIndex: Int,
    private val lanes: List<TimelineLane>,
    private val pixelsPerSecond: Float,
    private val snapToleranceMillis: Long,
    private val dragPixelsState: MutableFloatState,
    private val dragPixelsYState: MutableFloatState,
    private val currentMagnetEnabledState: State<Boolean>,
    private val currentProjectTempoState: State<ProjectTempo>,
    private val currentSnapEventsState: State<List<Long>>,
    private val dragPreviewPixelsXState: MutableFloatState,
    private val magnetEnabled: Boolean,
    private val projectTempo: ProjectTempo,
    private val snapEvents: List<Long>,
    private val isVideo: Boolean,
    private val onInvalidEdit: (String) -> Unit,
    private val onClipMoved: (takeId: String, trackId: String, offset: Long) -> Unit,
) : PointerInputEventHandler {

    /**
     * Declared as an extension on PointerInputScope, which is a Density, so TrackHeight.toPx()
     * below converts with the scope's own density.
     */
    override suspend fun PointerInputScope.invoke() {
        // Both onDragEnd and onCancel lower the lifted flag, zero the three pixel states and clear
        // both previews, so the next drag starts from zero. Only onDragStart raises the lifted
        // flag.
        detectSinglePointerDrag(
            onPress = {
                onTakeSelected(take.id)
            },
            onLongPress = {
                onTakeSelected(take.id)
                speedDraftState.floatValue = take.speed
                showSpeedState.value = false
                clipMenuOpenState.value = true
            },
            onDragStart = {
                liftedState.value = true
                onSnapPreview(null)
                onTakeSelected(take.id)
                onDragPreview(take.id, take.linkGroupId, 0f, take.trackId)
            },
            onDrag = { change, amount ->
                change.consume()
                dragPixelsState.floatValue += amount.x
                dragPixelsYState.floatValue += amount.y
                val targetLaneIndex = TimelineGeometry.targetLaneIndex(
                    startLaneIndex = laneIndex,
                    deltaPixelsY = dragPixelsYState.floatValue,
                    laneHeightPixels = TrackHeight.toPx(),
                    laneCount = lanes.size,
                )
                val snap = if (targetLaneIndex != laneIndex) {
                    // When the finger has left the starting lane, horizontal snapping is skipped.
                    // The snap time equals the current offset, so the X preview becomes 0, but the
                    // X total is still kept for the drop.
                    SnapResult(take.offsetMillis)
                } else {
                    // On the same lane, the raw start is the original offset plus the X total
                    // converted by pixelsPerSecond. It is then snapped with the magnet, tempo and
                    // event states read on every move. For example, offset 2000 ms snapped to 3500
                    // ms at 100 px/s gives a preview of (1500/1000)*100 = 150 px.
                    TimelineSnap.clip(
                        rawStartMillis = TimelineGeometry.offsetAfterDrag(take.offsetMillis, dragPixelsState.floatValue, pixelsPerSecond),
                        durationMillis = take.playbackDurationMillis,
                        enabled = currentMagnetEnabledState.value,
                        toleranceMillis = snapToleranceMillis,
                        tempo = currentProjectTempoState.value,
                        events = currentSnapEventsState.value,
                    )
                }
                onSnapPreview(snap)
                dragPreviewPixelsXState.floatValue = ((snap.timeMillis - take.offsetMillis) / 1000f) * pixelsPerSecond
                val targetLane = lanes[targetLaneIndex]
                val compatibleLane = targetLane.takeIf { TimelineGeometry.compatible(take, it) }
                onDragPreview(
                    take.id,
                    take.linkGroupId,
                    dragPreviewPixelsXState.floatValue,
                    compatibleLane?.trackId,
                )
            },
            onDragEnd = {
                liftedState.value = false
                val targetLaneIndex = TimelineGeometry.targetLaneIndex(
                    startLaneIndex = laneIndex,
                    deltaPixelsY = dragPixelsYState.floatValue,
                    laneHeightPixels = TrackHeight.toPx(),
                    laneCount = lanes.size,
                )
                val targetLane = lanes[targetLaneIndex]
                val snappedTime = TimelineSnap.clip(
                    rawStartMillis = TimelineGeometry.offsetAfterDrag(take.offsetMillis, dragPixelsState.floatValue, pixelsPerSecond),
                    durationMillis = take.playbackDurationMillis,
                    enabled = magnetEnabled,
                    toleranceMillis = snapToleranceMillis,
                    tempo = projectTempo,
                    events = snapEvents,
                ).timeMillis
                val nextOffset = TimelineGeometry.offsetForDrop(
                    originalOffsetMillis = take.offsetMillis,
                    previewOffsetMillis = snappedTime,
                    sourceLane = laneIndex,
                    targetLane = targetLaneIndex,
                )
                if (TimelineGeometry.compatible(take, targetLane)) {
                    // The drop snaps with magnetEnabled, projectTempo and snapEvents passed at
                    // construction, not with the State holders the preview reads. offsetForDrop
                    // then picks the offset from the source and target lanes. This branch runs
                    // only for a compatible lane; an incompatible one skips to the reset with no
                    // move and no message. The copy carries the proposed offset and track, so the
                    // overlap test sees the clip where it would land.
                    val candidate = take.copy(offsetMillis = nextOffset, trackId = targetLane.trackId)
                    // The overlap check applies only to video takes; other takes move even if they
                    // overlap clips already on the target lane.
                    if (!isVideo || !TimelineGeometry.overlaps(candidate, targetLane.clips)) {
                        // The move is reported as the take id, target track id and offset; the
                        // take object itself is not changed here.
                        onClipMoved(take.id, targetLane.trackId, nextOffset)
                    } else {
                        // The message says the track already has a clip at this place; the drag
                        // states are still reset below.
                        onInvalidEdit("На дорожке в этом месте уже есть клип")
                    }
                }
                dragPixelsState.floatValue = 0f
                dragPixelsYState.floatValue = 0f
                dragPreviewPixelsXState.floatValue = 0f
                onSnapPreview(null)
                onDragPreview(null, null, 0f, null)
            },
            onCancel = {
                liftedState.value = false
                dragPixelsState.floatValue = 0f
                dragPixelsYState.floatValue = 0f
                dragPreviewPixelsXState.floatValue = 0f
                onSnapPreview(null)
                onDragPreview(null, null, 0f, null)
            },
        )
    }
}
