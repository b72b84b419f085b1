/*
 * Expires trash through the model's storage cleaner, using the current wall-clock time and the
 * model's retention period.
 */
package ru.prirorio.voice.ui

import ru.prirorio.voice.project.StorageCleanupResult

internal suspend fun expireTrash(model: RecorderViewModel): StorageCleanupResult =
    model.storageCleaner.expireTrash(System.currentTimeMillis(), model.trashRetentionMillis)
