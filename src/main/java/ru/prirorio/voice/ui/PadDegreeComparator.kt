/*
 * Sorts PadDegree values in ascending order of their degree property, using compareValues.
 */
package ru.prirorio.voice.ui

import kotlin.comparisons.compareValues
import ru.prirorio.voice.pad.PadDegree

class PadDegreeComparator : Comparator<PadDegree> {
    override fun compare(a: PadDegree, b: PadDegree): Int = compareValues(a.degree, b.degree)
}
