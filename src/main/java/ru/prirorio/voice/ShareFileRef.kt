/*
 * Exposes the activity's shareFile as a function value that takes the file to share.
 */
package ru.prirorio.voice

import java.io.File

private class ShareFileRef(private val target: MainActivity) : (File) -> Unit { override fun invoke(file: File) = target.shareFile(file) }
