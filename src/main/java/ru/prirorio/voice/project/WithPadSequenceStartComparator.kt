package ru.prirorio.voice.project

/**
 * Orders triples by their first component ascending and ignores the other two components.
 */
private class WithPadSequenceStartComparator : Comparator<Triple<Long, *, *>> {
    override fun compare(a: Triple<Long, *, *>, b: Triple<Long, *, *>): Int = compareValues(a.first, b.first)
}
