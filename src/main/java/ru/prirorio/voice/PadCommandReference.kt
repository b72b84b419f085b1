/*
 * Turns the view model's padCommand into a plain function, forwarding each PadCommand as received.
 */
package ru.prirorio.voice

import ru.prirorio.voice.pad.PadCommand
import ru.prirorio.voice.ui.RecorderViewModel

internal class PadCommandReference(private val receiver: RecorderViewModel) : (PadCommand) -> Unit {
    override fun invoke(command: PadCommand) {
        receiver.padCommand(command)
    }
}
