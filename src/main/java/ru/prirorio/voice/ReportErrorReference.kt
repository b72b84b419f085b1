/*
 * Exposes reportError as a one-string function, forwarding each message unchanged to the view
 * model.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class ReportErrorReference(private val receiver: RecorderViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        receiver.reportError(message)
    }
}
