package ru.prirorio.voice.playback

import android.media.MediaMetadataRetriever
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [block] on an IO thread with a fresh retriever, released when the block ends, also by an
 * exception or cancellation. Frame decoding inside the block blocks, hence the IO dispatcher.
 */
suspend fun <T> withVideoPreviewRetriever(block: suspend (MediaMetadataRetriever) -> T): T =
    withContext(Dispatchers.IO) {
        // Created inside the IO context, so both construction and release run off the caller's
        // thread.
        val retriever = MediaMetadataRetriever()
        try {
            block(retriever)
        } finally {
            // The block's result must not keep the retriever, because it is released once the
            // block returns.
            retriever.release()
        }
    }
