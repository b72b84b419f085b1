/*
 * Orders studio tracks ascending by their integer order field, and equal orders compare as zero.
 */
package ru.prirorio.voice.ui

import ru.prirorio.voice.project.StudioTrack

class ApplyMosaicPresetComparator : Comparator<StudioTrack> {

    /**
     * Ascending by track order.
     */
    override fun compare(a: StudioTrack, b: StudioTrack): Int = naturalOrder<Int>().compare(a.order, b.order)

}
