package ru.prirorio.voice

/**
 * Passes the selected name set to exportVideoToGallery on the activity unchanged.
 */
private class ExportVideoToGalleryRef(private val target: MainActivity) : (Set<String>) -> Unit { override fun invoke(names: Set<String>) = target.exportVideoToGallery(names) }
