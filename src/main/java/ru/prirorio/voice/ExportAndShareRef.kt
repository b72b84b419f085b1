package ru.prirorio.voice

/**
 * Passes the selected track id set to exportAndShare; an empty set is forwarded as is.
 */
private class ExportAndShareRef(private val target: MainActivity) : (Set<String>) -> Unit { override fun invoke(trackIds: Set<String>) = target.exportAndShare(trackIds) }
