/*
 * Frees disk space by expiring old trash entries and deleting files under the cache and media
 * roots. clean first runs expireTrash, which purges trashed projects through the repository and
 * deletes their media. It then deletes every cache file, and every media file that no live or
 * trashed project still references. All roots and paths are compared in canonical form. Files
 * under protected roots and recovery artifacts are skipped, and emptied directories are pruned
 * after each pass.
 */
package ru.prirorio.voice.project

import java.io.File

class ProjectStorageCleaner(
    private val repository: FileProjectRepository,
    cacheRoots: List<File>,
    mediaRoots: List<File>,
    protectedRoots: List<File> = emptyList(),
) {
    /**
     * Roots that fail to canonicalize are dropped silently, so such a root is never cleaned.
     */
    private val cacheRoots = cacheRoots.mapNotNull { it.canonicalOrNull() }
    private val mediaRoots = mediaRoots.mapNotNull { it.canonicalOrNull() }
    private val protectedRoots = protectedRoots.mapNotNull { it.canonicalOrNull() }

    fun clean(nowEpochMillis: Long, trashRetentionMillis: Long): StorageCleanupResult {
        require(trashRetentionMillis >= 0)
        val trashCleanup = expireTrash(nowEpochMillis, trashRetentionMillis)
        // Computed after expireTrash, so media of just-purged projects no longer counts as
        // referenced.
        val retainedPaths = retainedPaths()
        var freedBytes = trashCleanup.freedBytes
        var deletedMedia = trashCleanup.deletedMediaFiles
        var deletedCache = 0
        // Cache files are deleted without checks; a file's size is read before the delete and
        // counted only if the delete succeeds.
        cacheRoots.forEach { root ->
            root.filesBottomUp().filter(File::isFile).forEach { file ->
                val size = file.length()
                if (file.delete()) {
                    freedBytes += size
                    deletedCache += 1
                }
            }
            root.deleteEmptyChildren()
        }
        mediaRoots.forEach { root ->
            root.filesBottomUp().filter(File::isFile).forEach { file ->
                val canonical = file.canonicalOrNull() ?: return@forEach
                if (canonical in retainedPaths || isProtected(canonical) || canonical.isRecoveryArtifact()) {
                    return@forEach
                }
                val size = canonical.length()
                if (canonical.delete()) {
                    freedBytes += size
                    deletedMedia += 1
                }
            }
            root.deleteEmptyChildren()
        }
        return StorageCleanupResult(freedBytes, deletedMedia, deletedCache, trashCleanup.purgedProjects)
    }

    fun expireTrash(nowEpochMillis: Long, trashRetentionMillis: Long): StorageCleanupResult {
        require(trashRetentionMillis >= 0)
        // Clamped at zero: now 1000 with retention 5000 gives cutoff 0, not -4000.
        val cutoff = (nowEpochMillis - trashRetentionMillis).coerceAtLeast(0L)
        val purged = repository.purgeTrashDeletedAtOrBefore(cutoff)
        val retainedPaths = retainedPaths()
        var freedBytes = 0L
        var deletedMedia = 0
        purged.flatMap { item -> item.project.mediaPaths() }.distinct().forEach { path ->
            val file = File(path).canonicalOrNull() ?: return@forEach
            // A path is skipped if another project still references it or it lies outside every
            // media root, so a purged project pointing elsewhere causes no deletion there.
            if (file in retainedPaths || mediaRoots.none { root -> file.insideRoot(root) }) return@forEach
            if (isProtected(file) || file.isRecoveryArtifact() || !file.isFile) return@forEach
            val size = file.length()
            if (file.delete()) {
                freedBytes += size
                deletedMedia += 1
            }
        }
        mediaRoots.forEach { it.deleteEmptyChildren() }
        return StorageCleanupResult(
            freedBytes = freedBytes,
            deletedMediaFiles = deletedMedia,
            deletedCacheFiles = 0,
            purgedProjects = purged.size,
        )
    }

    /**
     * Loads both active and trashed projects, so trashed but unexpired projects keep their media.
     */
    private fun retainedPaths(): Set<File> = buildList {
        (repository.loadAll() + repository.loadTrash().map(TrashedProject::project)).forEach { project ->
            addAll(project.mediaPaths())
        }
    }.mapNotNull { File(it).canonicalOrNull() }.toSet()

    private fun StudioProject.mediaPaths(): List<String> = buildList {
        sources.forEach { source ->
            if (source.audioPath.isNotBlank()) add(source.audioPath)
            if (!source.videoPath.isNullOrBlank()) add(source.videoPath)
            if (!source.imagePath.isNullOrBlank()) add(source.imagePath)
        }
        tracks.flatMap { it.audioRenders }.forEach { render ->
            if (render.path.isNotBlank()) add(render.path)
        }
    }

    private fun isProtected(file: File): Boolean = protectedRoots.any { root -> file.insideRoot(root) }

    private fun File.isRecoveryArtifact(): Boolean =
        name.endsWith(".pcm") || name.endsWith(".pcm.format") || name.endsWith(".writing")

    /**
     * Bottom-up order empties nested directories before their parents are tested, so a chain of
     * empty folders is removed in one pass; the root itself is kept.
     */
    private fun File.deleteEmptyChildren() {
        filesBottomUp()
            .filter { it.isDirectory && it != this && ((it.listFiles()?.size ?: 0) == 0) }
            .forEach { it.delete() }
    }

    /**
     * Requires a separator after the root, so /m/media2/x is not inside /m/media.
     */
    private fun File.insideRoot(root: File): Boolean =
        path == root.path || path.startsWith(root.path + File.separator)

    private fun File.filesBottomUp(): Sequence<File> = if (isDirectory) walkBottomUp() else emptySequence()
}

/**
 * Returns null when canonicalization throws; callers then skip the file.
 */
private fun File.canonicalOrNull(): File? = runCatching { canonicalFile }.getOrNull()
