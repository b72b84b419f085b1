package ru.prirorio.voice

/**
 * Passes the selected name set to exportAndShare; an empty set is forwarded as is.
 */
private class ExportAndShareRef(private val target: MainActivity) : (Set<String>) -> Unit { override fun invoke(names: Set<String>) = target.exportAndShare(names) }
