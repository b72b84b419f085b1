package ru.prirorio.voice.ui

import ru.prirorio.voice.project.StudioTrack

class ApplyMosaicPresetComparator<T> : Comparator<T> {

    /**
     * Casts both items to StudioTrack; any other element type throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = naturalOrder<Int>().compare((a as StudioTrack).order, (b as StudioTrack).order)

}
