/*
 * Runs the storage cleaner on the IO dispatcher, passing the current wall-clock time and the trash
 * retention period.
 */
package ru.prirorio.voice.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.prirorio.voice.project.StorageCleanupResult

internal suspend fun RecorderViewModel.cleanStorage(): StorageCleanupResult = withContext(Dispatchers.IO) {
    storageCleaner.clean(System.currentTimeMillis(), trashRetentionMillis)
}
