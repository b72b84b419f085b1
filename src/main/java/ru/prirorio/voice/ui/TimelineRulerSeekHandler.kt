/*
 * Turns a tap on the time ruler into a playhead seek. The tap's x position in the viewport becomes
 * a project time, which is passed through the snap function and then to the seek callback.
 */
package ru.prirorio.voice.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

/** Обработчик тапа по линейке времени для переноса playhead. */
internal class TimelineRulerSeekHandler(
    private val density: Density,
    private val projectDuration: Long,
    private val currentSeek: State<(Long) -> Unit>,
    private val currentSnapTime: State<(Long) -> Long>,
    private val currentScrollOffsetMillis: State<Long>,
    private val currentDpPerSecond: State<Float>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Each tap reads the State holders at that moment, so newer callbacks, scroll and zoom
        // apply without building a new handler. Pixels per millisecond is dp per second times
        // density divided by 1000; for example, 50 dp/s at density 2 gives 0.1 px/ms.
        detectRulerSeek { offset ->
            currentSeek.value(
                currentSnapTime.value(
                    TimelineGeometry.timeAtViewportPixel(
                        viewportPixel = offset.x,
                        scrollOffsetMillis = currentScrollOffsetMillis.value,
                        pixelsPerMillisecond = currentDpPerSecond.value * this@TimelineRulerSeekHandler.density.density / 1_000f,
                        projectDurationMillis = projectDuration,
                    ),
                ),
            )
        }
    }
}
