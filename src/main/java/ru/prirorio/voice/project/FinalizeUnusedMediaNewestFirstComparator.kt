/*
 * Orders projects newest first by creation time, because the second project's timestamp is
 * compared against the first's.
 */
package ru.prirorio.voice.project

private class FinalizeUnusedMediaNewestFirstComparator : Comparator<StudioProject> {
    override fun compare(a: StudioProject, b: StudioProject): Int =
        compareValues(b.createdAtEpochMillis, a.createdAtEpochMillis)
}
