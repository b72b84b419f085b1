/*
 * Prepares lighter preview proxies for a list of video paths and publishes ready ones in the
 * manager's path-to-file map. Each distinct path is matched to a key. A cached proxy is published
 * directly. Otherwise the path is transcoded into a render output and promoted into the cache,
 * under one decoder reservation shared by the whole run. Failures mark the key as failed and set a
 * message, while cancellation is always rethrown.
 */
package ru.prirorio.voice.playback

import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.prepareProxies(
    manager: VideoPreviewProxyManager,
    paths: List<String>,
    requestEpoch: Long,
) {
    // The delay sits outside the try, so a cancellation during this wait skips the cleanup in the
    // final block entirely.
    delay(1_000)
    var reservation: VideoPreviewDecoderGate.Reservation? = null
    try {
        withContext(Dispatchers.IO) { manager.cache.cleanAbandonedParts() }
        for (path in paths.distinct()) {
            // The partial output is always discarded once this path is done; a failed key is skipped next time.
            var partialOutput: File? = null
            var failedKey: String? = null
            try {
                ensureActive()
                val source = File(path)
                val key = withContext(Dispatchers.IO) { manager.sourceKey(source) }
                failedKey = key
                // An entry whose published file differs from the key's completed cache path is
                // withdrawn before anything else is decided.
                if (manager._ready.value[path] != manager.cache.completed(key).path) {
                    manager._ready.value = manager._ready.value - path
                }
                if (key in manager.failed) continue
                val probe = withContext(Dispatchers.IO) { manager.readMetadata(source) }
                val ready = withContext(Dispatchers.IO) { manager.existing(key, probe) }
                if (ready != null) {
                    manager._ready.value = manager._ready.value + (path to ready.path)
                    continue
                }
                // The reservation is taken lazily, on the first path that needs transcoding, and
                // then reused. A list whose paths are all cached or failed never sets preparing.
                val activeReservation = reservation ?: VideoPreviewProxies.decoderGate.reserve().also {
                    reservation = it
                    manager.reservation = it
                    manager._preparing.value = true
                }
                // The timeout yields null, so anything but true stops the loop and leaves every
                // later path unprocessed.
                if (withTimeoutOrNull(5_000) { activeReservation.awaitQuiescent() } != true) {
                    manager._lastFailure.value = "Облегчённое видео недоступно; используется оригинал"
                    break
                }
                val output = withContext(Dispatchers.IO) { manager.renderOutput(key) }
                partialOutput = output
                manager._ready.value = manager._ready.value.filterValues { File(it).isFile }
                coroutineScope { manager.transcode(source, output, probe) }
                val transcoded = withContext(Dispatchers.IO) { manager.promoted(source, key, output, probe) }
                manager._ready.value = manager._ready.value.filterValues { File(it).isFile } + (path to transcoded.path)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // The failed key is null when computing the key itself threw, so nothing is
                // recorded then.
                failedKey?.let { manager.failed += it }
                manager._lastFailure.value = "Облегчённое видео недоступно; используется оригинал"
            } finally {
                partialOutput?.let { if (it.exists()) manager.cache.remove(it) }
            }
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        manager._lastFailure.value = "Облегчённое видео недоступно; используется оригинал"
    } finally {
        // Only a run whose epoch still matches resets the manager's shared state; a superseded run
        // just closes its own reservation.
        if (requestEpoch == manager.epoch) {
            manager.transformer?.cancel()
            manager.transformer = null
            reservation?.close()
            manager.reservation = null
            manager._ready.value = manager._ready.value.filterValues { File(it).isFile }
            manager._preparing.value = false
        } else {
            reservation?.close()
        }
    }
}
