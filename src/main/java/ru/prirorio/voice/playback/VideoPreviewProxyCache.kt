/*
 * Keeps a size-capped directory of MP4 proxies, each named by a SHA-256 of the source's path, size
 * and modification time. A caller takes a uniquely named partial file for a key, writes it, then
 * promotes it by rename, which prunes the oldest completed files. Leftover partial files are
 * deleted separately.
 */
package ru.prirorio.voice.playback

import java.io.File
import java.security.MessageDigest
import java.util.UUID

internal class VideoPreviewProxyCache(
    directory: File,
    private val maxBytes: Long = 384L * 1024L * 1024L,
) {
    val directory: File = directory.canonicalFile
    private val completedName = Regex("[a-f0-9]{64}\\.mp4")
    private val temporaryName = Regex("[a-f0-9]{64}\\.[a-f0-9-]+\\.part\\.mp4")

    init {
        require(maxBytes > 0L)
    }

    fun keyFor(source: File): String {
        require(source.isFile && source.length() > 0L)
        // Editing the source changes its size or modification time, so it maps to a new file name.
        val material =
            "h264-640-v1\u0000" + source.canonicalPath + "\u0000" +
                source.length() + "\u0000" +
                source.lastModified()
        return MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    fun owns(file: File): Boolean =
        runCatching { file.canonicalFile.parentFile == directory }.getOrDefault(false) &&
            (completedName.matches(file.name) || temporaryName.matches(file.name))

    fun completed(key: String): File {
        require(key.matches(Regex("[a-f0-9]{64}")))
        return File(directory, "$key.mp4")
    }

    fun temporary(key: String): File {
        // Called only to validate the key format; the returned file is discarded.
        completed(key)
        check(directory.isDirectory || directory.mkdirs())
        return File(directory, "$key.${UUID.randomUUID()}.part.mp4")
    }

    fun prune(reserveBytes: Long = 0L) {
        require(reserveBytes in 0..maxBytes)
        val entries = directory.listFiles().orEmpty()
            .filter { it.isFile && owns(it) && completedName.matches(it.name) }
        var total = entries.sumOf(File::length)
        entries.sortedBy(File::lastModified).forEach { file ->
            if (total <= maxBytes - reserveBytes) return
            val bytes = file.length()
            if (file.delete()) total -= bytes
        }
        // Throws if undeletable files keep the total above the limit.
        check(total <= maxBytes - reserveBytes) {
            "Недостаточно места для видеокэша"
        }
    }

    fun cleanAbandonedParts() {
        directory.listFiles().orEmpty()
            .filter { it.isFile && owns(it) && temporaryName.matches(it.name) }
            .forEach { it.delete() }
    }

    fun promote(staged: File, key: String): File {
        require(owns(staged) && temporaryName.matches(staged.name) && staged.isFile)
        val bytes = staged.length()
        // Rejects staged files that are empty or over 128 MiB.
        require(bytes in 1L..(128L * 1024L * 1024L))
        val destination = completed(key)
        check(!destination.exists())
        check(staged.renameTo(destination)) {
            "Не удалось сохранить видеокэш"
        }
        // Refreshing the timestamp makes this the newest file, so the prune below removes it last.
        destination.setLastModified(System.currentTimeMillis())
        prune()
        return destination
    }

    fun remove(file: File) {
        require(owns(file))
        file.delete()
    }
}
