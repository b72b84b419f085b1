/*
 * Runs a blocking create() on a worker dispatcher and delivers only the newest request's result,
 * calling onReady with the value or onFailure with the error on the scope's own dispatcher. Each
 * submit bumps generation and cancels the previous job. A result whose id no longer matches is
 * dropped and closed. Creation is serialized by createMutex. A created value stays owned here, and
 * is closed here, until onReady returns without throwing.
 */
package ru.prirorio.voice.playback

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AsyncResourcePreparation<T : Closeable>(
    private val scope: CoroutineScope,
    private val workerDispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    private val lock = Any()
    private val createMutex = Mutex()
    private var generation = 0L
    private var pending: Job? = null
    /**
     * The scope's context without its Job, so withContext moves callbacks to the scope's
     * dispatcher while the block stays a child of the worker job.
     */
    private val ownerContext = scope.coroutineContext.minusKey(Job)

    fun submit(
        create: () -> T,
        onReady: (T) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        synchronized(lock) {
            // Example: request A gets id 1 and request B gets id 2. When A's result arrives, it
            // sees generation 2, so it is closed unused.
            val operationId = ++generation
            pending?.cancel()
            pending = scope.launch(workerDispatcher) {
                var candidate: T? = null
                var creationFailure: Throwable? = null
                try {
                    try {
                        // Waiting on the mutex keeps a cancelled create() that is still running
                        // from overlapping the next one. ensureActive skips creation if the job
                        // was cancelled while waiting.
                        createMutex.withLock {
                            ensureActive()
                            candidate = create()
                        }
                    } catch (error: Throwable) {
                        creationFailure = error
                    }
                    // If the job was cancelled, this throws, and the finally block closes any
                    // created value.
                    ensureActive()
                    withContext(ownerContext) {
                        synchronized(lock) {
                            // Results of superseded or cancelled requests are dropped.
                            if (operationId != generation || !isActive) return@synchronized
                            val failure = creationFailure
                            if (failure != null) {
                                onFailure(failure)
                            } else {
                                val value = checkNotNull(candidate)
                                var readyFailure: Throwable? = null
                                try {
                                    onReady(value)
                                    // Ownership has passed to onReady, so the finally block must
                                    // not close the value.
                                    candidate = null
                                } catch (error: Throwable) {
                                    candidate = null
                                    try {
                                        value.close()
                                    } catch (_: Throwable) {
                                    }
                                    readyFailure = error
                                }
                                // Rechecked because onReady runs under the reentrant lock and may
                                // call submit or cancel on this same thread.
                                if (
                                    readyFailure != null &&
                                    operationId == generation &&
                                    isActive
                                ) {
                                    onFailure(readyFailure)
                                }
                            }
                        }
                    }
                } finally {
                    // Closes a value that was dropped or never delivered, ignoring any error from
                    // close.
                    candidate?.let { stale ->
                        try {
                            stale.close()
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
        }
    }

    fun cancel() {
        synchronized(lock) {
            generation += 1
            pending?.cancel()
            pending = null
        }
    }

}
