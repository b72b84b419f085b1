/*
 * Exposes the activity's exportFinalizedVideoToGallery as a no-argument function value.
 */
package ru.prirorio.voice

private class ExportFinalizedVideoToGalleryRef(private val target: MainActivity) : () -> Unit { override fun invoke() = target.exportFinalizedVideoToGallery() }
