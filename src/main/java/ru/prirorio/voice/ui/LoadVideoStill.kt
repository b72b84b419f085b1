/*
 * Keeps a video still in step with a requested position. It opens the path in a preview retriever
 * and decodes the frame at the current request. It publishes the result into Compose state, then
 * suspends until the request changes, and repeats until the scope is cancelled.
 */
package ru.prirorio.voice.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import ru.prirorio.voice.playback.withVideoPreviewRetriever

suspend fun CoroutineScope.loadVideoStill(
    path: String,
    requestedFramePositionMillis: State<Long>,
    frame: MutableState<ImageBitmap?>,
    loadedFramePositionMillis: MutableLongState,
    unavailable: MutableState<Boolean>,
) = withVideoPreviewRetriever { retriever ->
        retriever.setDataSource(path)

        while (isActive) {
            val position = requestedFramePositionMillis.value

            // The millisecond position is multiplied by 1000 before decoding, so 1500 ms is
            // requested as 1500000; a thrown exception is handled the same as a null frame.
            val bitmap = runCatching { retriever.getFrameAtTime(position * 1_000) }
                .getOrNull()

            if (bitmap != null) {
                frame.value = bitmap.asImageBitmap()
                loadedFramePositionMillis.longValue = position
                unavailable.value = false
            } else {
                // On failure the frame is cleared, but loadedFramePositionMillis keeps the last
                // position that did decode.
                frame.value = null

                unavailable.value = true
            }

            // Wait until a different frame position is requested; one that changed while this
            // frame was decoded counts at once.
            snapshotFlow { requestedFramePositionMillis.value }
                .first { it != position }
        }
    }
