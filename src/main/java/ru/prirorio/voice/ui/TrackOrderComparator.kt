package ru.prirorio.voice.ui

import ru.prirorio.voice.project.StudioTrack

/**
 * Orders tracks ascending by `order`; tracks with equal orders compare as equal.
 */
private class TrackOrderComparator : Comparator<StudioTrack> {
    override fun compare(left: StudioTrack, right: StudioTrack) = compareValues(left.order, right.order)
}
