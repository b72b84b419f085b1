/*
 * Embeds a SurfaceView in Compose and hands its drawing surface to the caller, passing the surface
 * with its width and height to onSurfaceReady on every size or format change. A one-slot array,
 * shared by the holder callback and the dispose effect, remembers the last reported surface, so
 * whichever teardown runs first reports it once and clears the slot.
 */
package ru.prirorio.voice.ui

import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun VideoCompositionPreview(
    onSurfaceReady: (Surface, Int, Int) -> Unit,
    onSurfaceDestroyed: (Surface) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so it survives recomposition; an array lets the callback closures mutate it.
    val latestSurface = remember { arrayOfNulls<Surface>(1) }
    // The callback is registered once in factory, so it reads these states to reach the newest
    // lambdas.
    val currentReady = rememberUpdatedState(onSurfaceReady)
    val currentDestroyed = rememberUpdatedState(onSurfaceDestroyed)

    AndroidView(
        factory = { context ->
            SurfaceView(context).apply {
                holder.addCallback(
                    object : SurfaceHolder.Callback {
                        // Nothing is reported until surfaceChanged supplies the size.
                        override fun surfaceCreated(holder: SurfaceHolder) = Unit

                        override fun surfaceChanged(
                            holder: SurfaceHolder,
                            format: Int,
                            width: Int,
                            height: Int,
                        ) {
                            val surface = holder.surface
                            latestSurface[0] = surface
                            // Can fire again for the same surface on each resize.
                            currentReady.value(surface, width, height)
                        }

                        override fun surfaceDestroyed(holder: SurfaceHolder) {
                            latestSurface[0]?.let(currentDestroyed.value)
                            latestSurface[0] = null
                        }
                    },
                )
            }
        },
        modifier = modifier,
    )

    // Release a still-live surface when the preview leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            latestSurface[0]?.let(currentDestroyed.value)
            latestSurface[0] = null
        }
    }
}
