/*
 * Wraps a view model as a one-argument function, passing each project name straight to
 * createProject.
 */
package ru.prirorio.voice

import ru.prirorio.voice.ui.RecorderViewModel

internal class CreateProjectReference(private val receiver: RecorderViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        receiver.createProject(name)
    }
}
