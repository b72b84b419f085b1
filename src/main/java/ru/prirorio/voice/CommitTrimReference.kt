/*
 * Wraps RecorderViewModel.commitTrim as a two-argument function on a bound receiver; the "JJ"
 * descriptor means two primitive longs.
 */
package ru.prirorio.voice

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

import ru.prirorio.voice.ui.RecorderViewModel

private class CommitTrimReference(
    boundReceiver: Any?,
) : FunctionReferenceImpl(
    2,
    boundReceiver,
    RecorderViewModel::class.java,
    "commitTrim",
    "commitTrim(JJ)V",
    0,
),
    Function2<Long, Long, Any?> {
    /**
     * Start and end pass through in order, with no range check at this level.
     */
    override fun invoke(
        start: Long,
        end: Long,
    ) {
        (receiver as RecorderViewModel).commitTrim(start, end)
    }
}
