/*
 * Compares tracks with the given comparator first, and falls back to ascending order only when
 * that comparator reports a tie.
 */
package ru.prirorio.voice.project

private class ApplyProjectThenByOrderComparator(
    private val thenBy: Comparator<StudioTrack>,
) : Comparator<StudioTrack> {
    override fun compare(a: StudioTrack, b: StudioTrack): Int = thenBy.compare(a, b).takeIf { it != 0 } ?: compareValues(a.order, b.order)
}
