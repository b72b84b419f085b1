/*
 * Keeps a video still in sync with a requested position. It opens the file once, then watches the
 * requested milliseconds and grabs the closest frame for each new value. Frames are published on
 * the main thread into the caller's frame, loaded-position and unavailable states. Failures other
 * than cancellation set the unavailable flag.
 */
package ru.prirorio.voice.ui

import android.media.MediaMetadataRetriever
import android.os.Build

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun CoroutineScope.loadVideoStill(
    retriever: MediaMetadataRetriever,
    path: String,
    requestedFramePositionMillisState: State<Long>,
    frameState: MutableState<ImageBitmap?>,
    loadedFramePositionMillisState: MutableLongState,
    unavailableState: MutableState<Boolean>
) {
    try {
        retriever.setDataSource(path)

        // distinctUntilChanged skips repeated positions, and conflate drops intermediate ones
        // while a frame is extracted, so a fast scrub decodes only the latest.
        snapshotFlow {
            requestedFramePositionMillisState.value
        }
            .distinctUntilChanged()
            .conflate()
            .collect { framePositionMillis ->
                val frame = runCatching {
                    // Milliseconds become microseconds, so 1500 ms is 1,500,000. On API 27 and
                    // later the frame is scaled to fit 360 by 640.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        retriever.getScaledFrameAtTime(
                            framePositionMillis * 1_000,
                            MediaMetadataRetriever.OPTION_CLOSEST,
                            360,
                            640
                        )
                    } else {
                        retriever.getFrameAtTime(
                            framePositionMillis * 1_000,
                            MediaMetadataRetriever.OPTION_CLOSEST
                        )
                    }?.asImageBitmap()
                }.getOrNull()

                // Stops before touching state if the collector was cancelled during extraction. A
                // null frame leaves the previous still in place.
                ensureActive()
                if (frame != null) {
                    withContext(Dispatchers.Main) {
                        frameState.value = frame
                        loadedFramePositionMillisState.longValue = framePositionMillis
                        unavailableState.value = false
                    }
                }
            }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the generic handler below never marks the video unavailable.
        throw e
    } catch (e: Exception) {
        // Any failure to open or read the video marks the still as unavailable
        withContext(Dispatchers.Main) {
            unavailableState.value = true
        }
    }
}
