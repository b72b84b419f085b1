/*
 * Holds a gallery video's content Uri and the name shown for it.
 */
package ru.prirorio.voice.export

import android.net.Uri

data class PublishedGalleryVideo(
    val uri: Uri,
    val displayName: String
)
