/*
 * Hands a video file to the model's gallery publisher and returns its result.
 */
package ru.prirorio.voice.ui

import java.io.File
import ru.prirorio.voice.export.PublishedGalleryVideo

internal suspend fun publishGalleryVideo(model: RecorderViewModel, file: File): PublishedGalleryVideo =
    model.galleryVideoPublisher.publish(file)
