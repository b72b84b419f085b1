/*
 * Holds one media item, rejecting a blank id, a non-positive duration or a missing path at
 * construction.
 */
package ru.prirorio.voice.project

data class MediaSource(
    val id: String,
    val audioPath: String,
    val videoPath: String?,
    val durationMillis: Long,
    val createdAtEpochMillis: Long,
    val imagePath: String? = null,
) {
    init {
        require(id.isNotBlank()) { "Source id must not be blank" }
        // A blank audioPath passes when videoPath or imagePath is non-null.
        require(audioPath.isNotBlank() || videoPath != null || imagePath != null) {
            "Source media path must not be blank"
        }
        require(durationMillis > 0) { "Source duration must be positive" }
    }
}
