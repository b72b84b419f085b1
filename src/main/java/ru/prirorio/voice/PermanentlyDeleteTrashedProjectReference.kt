/*
 * Wraps RecorderViewModel.permanentlyDeleteTrashedProject as a one-argument function value that
 * calls the method on a bound receiver with a project id.
 */
package ru.prirorio.voice

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.ui.RecorderViewModel

private class PermanentlyDeleteTrashedProjectReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    RecorderViewModel::class.java,
    "permanentlyDeleteTrashedProject",
    "permanentlyDeleteTrashedProject(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    /**
     * The cast fails if the bound receiver is null or not a RecorderViewModel.
     */
    override fun invoke(projectId: String) {
        (receiver as RecorderViewModel).permanentlyDeleteTrashedProject(projectId)
    }
}
