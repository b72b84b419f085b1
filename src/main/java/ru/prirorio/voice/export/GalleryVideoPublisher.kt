/*
 * Publishes an exported MP4 as a gallery video and returns its content URI with the file name. The
 * code builds one set of MediaStore columns and picks by API level how the bytes reach storage. It
 * then inserts the row; on API 29+ it streams the file into that row and clears the pending flag.
 * If the copy fails, the inserted row is deleted.
 */
package ru.prirorio.voice.export

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a finished MP4 into the gallery (Movies/Magic Voice) through MediaStore. On API 29+ the
 * entry stays pending until the copy is complete; older versions write the public file directly.
 */
class GalleryVideoPublisher(private val context: Context) {
    /**
     * Runs on the IO dispatcher because the file copy and the resolver calls all block.
     */
    suspend fun publish(file: File): PublishedGalleryVideo = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/$ALBUM")
            // IS_PENDING 1 keeps the half-written entry out of other apps' queries until the
            // update below sets it back to 0.
            values.put(MediaStore.Video.Media.IS_PENDING, 1)
        } else {
            @Suppress("DEPRECATION")
            val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), ALBUM)
            album.mkdirs()
            val target = File(album, file.name)
            // overwrite = true replaces an earlier export of the same name in the album.
            file.copyTo(target, overwrite = true)
            @Suppress("DEPRECATION")
            values.put(MediaStore.Video.Media.DATA, target.path)
        }
        // A refused insert becomes an IllegalStateException that carries the message below.
        val uri = checkNotNull(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)) {
            "Галерея не приняла видео"
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                checkNotNull(resolver.openOutputStream(uri)) { "Галерея не приняла видео" }.use { output ->
                    file.inputStream().use { it.copyTo(output) }
                }
                resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
            }
        } catch (error: Throwable) {
            // Removes the inserted row on any failure, then rethrows so the caller sees the
            // original error.
            resolver.delete(uri, null, null)
            throw error
        }
        PublishedGalleryVideo(uri, file.name)
    }

    private companion object {
        /**
         * Folder under Movies that holds the videos, as a relative path on API 29+ and as a
         * directory on older versions.
         */
        const val ALBUM = "Magic Voice"
    }
}
