/*
 * Forwards the capture kind and the Long value to prepareRecording unchanged and in the same
 * order.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.CaptureKind
import ru.prirorio.voice.ui.RecorderViewModel

private class PrepareRecordingRef(private val target: RecorderViewModel) : (CaptureKind, Long) -> Unit { override fun invoke(kind: CaptureKind, value: Long) = target.prepareRecording(kind, value) }
