/*
 * Totals from a cleanup: bytes freed, files deleted, projects purged.
 */
package ru.prirorio.voice.project

data class StorageCleanupResult(
    val freedBytes: Long,
    val deletedMediaFiles: Int,
    val deletedCacheFiles: Int,
    val purgedProjects: Int,
)
