package ru.prirorio.voice.export

import java.io.File

/**
 * Keeps mixed audio for video exports: the caller names the file after what it holds, so a file
 * that is already there is reused. Otherwise the block renders into a temporary sibling that is
 * moved into place only when complete, so a failed or cancelled render leaves nothing behind.
 */
class ExportAudioCache {
    /** True when the file was already there and reused. */
    suspend fun obtain(file: File, render: suspend (File) -> Any): Boolean {
        // An empty file counts as missing, so a zero-length leftover is rendered again instead of
        // reused.
        if (file.isFile && file.length() > 0L) return true
        file.parentFile?.mkdirs()
        val output = File(file.parentFile, ".${file.name}.rendering")
        // Drops a temporary file left behind by a process that died before reaching the rename.
        output.delete()
        try {
            render(output)
            check(output.renameTo(file)) { "Не удалось сохранить звук для видео" }
        } finally {
            output.delete()
        }
        return false
    }
}
