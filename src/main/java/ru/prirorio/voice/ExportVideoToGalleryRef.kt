package ru.prirorio.voice

/**
 * Passes the selected track id set to exportVideoToGallery on the activity unchanged.
 */
private class ExportVideoToGalleryRef(private val target: MainActivity) : (Set<String>) -> Unit { override fun invoke(trackIds: Set<String>) = target.exportVideoToGallery(trackIds) }
