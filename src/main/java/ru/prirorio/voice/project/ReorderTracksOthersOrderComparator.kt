/*
 * Orders tracks by their order field ascending; equal order values compare as a tie.
 */
package ru.prirorio.voice.project

private class ReorderTracksOthersOrderComparator : Comparator<StudioTrack> {
    override fun compare(a: StudioTrack, b: StudioTrack): Int = compareValues(a.order, b.order)
}
