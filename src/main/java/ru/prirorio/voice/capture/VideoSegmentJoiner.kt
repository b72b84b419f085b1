/*
 * Runs on a background thread and reduces each layer's segment files to at most one file per
 * layer, then hands the files and any warning to the callback on the main thread. Empty layers are
 * skipped and single-segment layers pass through untouched. Layers with several segments go to
 * Mp4SegmentMuxer, and every source segment other than the kept file is deleted whether the join
 * works or not. Warnings from failing layers are joined with spaces; the warning is null when
 * there are none.
 */
package ru.prirorio.voice.capture

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.Executors

/**
 * Joins the camera segments of each layer losslessly. If that fails, the
 * longest valid segment is kept and a warning is passed to the callback.
 */
internal class VideoSegmentJoiner {
    fun join(
        layers: List<List<File>>,
        onComplete: (List<File>, String?) -> Unit
    ) {
        // Each call gets its own single-thread executor, which is shut down after the callback is
        // posted, so separate calls never share a thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val joined = mutableListOf<File>()
            val warnings = mutableListOf<String>()
            layers.forEach { layer ->
                when (layer.size) {
                    0 -> Unit
                    1 -> joined += layer.single()
                    else -> {
                        // The output is placed beside the first segment and named from its base
                        // name plus a timestamp, e.g. cam.mp4 becomes cam-switched-<millis>.mp4.
                        val destination = File(
                            layer.first().parentFile,
                            "${layer.first().nameWithoutExtension}-switched-${System.currentTimeMillis()}.mp4"
                        )
                        val exact = Mp4SegmentMuxer().join(layer, destination)
                        if (exact.isSuccess) {
                            val result = exact.getOrThrow()
                            layer.filterNot { it == result }.forEach { it.delete() }
                            joined += result
                        }
                        exact.exceptionOrNull()?.let { error ->
                            Log.e(TAG, "Lossless camera-segment join failed", error)
                            // The fallback keeps the largest existing non-empty segment. If none
                            // qualifies, the layer adds nothing and all of its segments are
                            // deleted.
                            val longest = layer
                                .filter { it.isFile && it.length() > 0L }
                                .maxByOrNull { it.length() }
                            longest?.let { joined += it }
                            layer.filterNot { it == longest }.forEach { it.delete() }
                            warnings += if (longest != null) {
                                "Телефон не смог объединить смену камеры; сохранён самый длинный исправный фрагмент."
                            } else {
                                "Телефон не создал исправный видеофрагмент после смены камеры."
                            }
                        }
                    }
                }
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(joined, warnings.takeIf { it.isNotEmpty() }?.joinToString(" "))
            }
            executor.shutdown()
        }
    }

    private companion object {
        const val TAG = "MagicVoiceJoin"
    }
}
