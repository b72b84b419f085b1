/*
 * Orders projects newest first by creation time, because b's timestamp is compared against a's.
 */
package ru.prirorio.voice.project

private class RenameProjectNewestFirstComparator : Comparator<StudioProject> {
    override fun compare(a: StudioProject, b: StudioProject): Int =
        compareValues(b.createdAtEpochMillis, a.createdAtEpochMillis)
}
