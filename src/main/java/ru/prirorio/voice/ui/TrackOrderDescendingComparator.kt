/*
 * Orders takes by trackOrder from highest to lowest by swapping the compared arguments.
 */
package ru.prirorio.voice.ui

class TrackOrderDescendingComparator : Comparator<TakeUi> {
    override fun compare(currentTake: TakeUi, nextTake: TakeUi): Int {
        return compareValues(nextTake.trackOrder, currentTake.trackOrder)
    }
}
