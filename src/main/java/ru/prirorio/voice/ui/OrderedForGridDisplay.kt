package ru.prirorio.voice.ui

/**
 * Дорожки в порядке [TrackUi.order].
 */
fun List<TrackUi>.orderedForGridDisplay(): List<TrackUi> {
    // sortedBy is stable, so tracks with equal order keep their list order.
    return sortedBy { it.order }
}
