/*
 * Orders tracks by the rank of their kind's group, lower groupOrder first, so tracks of one group
 * compare equal.
 */
package ru.prirorio.voice.project

private class ApplyProjectKindOrderComparator : Comparator<StudioTrack> {
    override fun compare(a: StudioTrack, b: StudioTrack): Int = compareValues(a.kind.groupOrder, b.kind.groupOrder)
}
