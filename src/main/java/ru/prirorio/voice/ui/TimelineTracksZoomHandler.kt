/*
 * Applies two-finger gestures to the timeline. A pinch changes the horizontal scale around the
 * fingers' centroid, horizontal pan shifts the time scroll offset, and vertical pan scrolls the
 * track list. The new scale and offset are written into the dpPerSecond and scrollOffsetMillis
 * states.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import ru.prirorio.voice.project.TrackKind

/** Обработчик двухпальцевого зума и скролла таймлайна. */
internal class TimelineTracksZoomHandler(
    private val density: Density,
    private val projectDuration: Long,
    private val verticalScroll: ScrollState,
    private val currentReorderKind: State<TrackKind?>,
    private val currentDpPerSecond: State<Float>,
    private val currentScrollOffsetMillis: State<Long>,
    private val currentViewportWidthPixels: State<Float>,
    private val dpPerSecond: MutableFloatState,
    private val scrollOffsetMillis: MutableLongState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // A non-null currentReorderKind means a track reorder is running, and the event is dropped
        // without changing zoom or scroll.
        detectTwoFingerTimelineTransform { centroid, pan, zoom ->
            if (currentReorderKind.value != null) return@detectTwoFingerTimelineTransform
            // Moves the centroid into track-area coordinates by removing this event's pan and
            // subtracting the label column width. It is clamped at 0 when the fingers are over the
            // labels.
            val localCentroidX = (centroid.x - pan.x - with(density) { TrackLabelWidth.toPx() }).coerceAtLeast(0f)
            // Zoom is applied first, anchored at the centroid and based on the scroll offset from
            // before this event.
            val transform = TimelineGeometry.zoomAroundCentroid(
                currentDpPerSecond = currentDpPerSecond.value,
                zoomFactor = zoom,
                centroidPixel = localCentroidX,
                scrollOffsetMillis = currentScrollOffsetMillis.value,
                pixelsPerDp = this@TimelineTracksZoomHandler.density.density,
                viewportWidthPixels = currentViewportWidthPixels.value,
                projectDurationMillis = projectDuration,
            )
            dpPerSecond.floatValue = transform.dpPerSecond
            // Recomputed from the new scale so that the pan below is converted at the zoomed pixel
            // density.
            val pixelsPerMillisecond = transform.dpPerSecond * this@TimelineTracksZoomHandler.density.density / 1_000f
            scrollOffsetMillis.longValue = TimelineGeometry.scrollAfterPan(
                currentScrollOffsetMillis = transform.scrollOffsetMillis,
                panPixels = pan.x,
                pixelsPerMillisecond = pixelsPerMillisecond,
                viewportWidthPixels = currentViewportWidthPixels.value,
                projectDurationMillis = projectDuration,
            )
            // The value is negated, so moving the fingers down lowers the scroll value.
            verticalScroll.dispatchRawDelta(-pan.y)
        }
    }
}
