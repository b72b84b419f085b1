/*
 * Function object passing an audio clip id and a video clip id, in that order, to linkClips.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class LinkClipsReference(private val receiver: RecorderViewModel) : (String, String) -> Unit {
    override fun invoke(audioClipId: String, videoClipId: String) {
        receiver.linkClips(audioClipId, videoClipId)
    }
}
