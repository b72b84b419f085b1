package ru.prirorio.voice.project

/** Rendered audio file for a source, with the denoise strength it was made with. */
data class TrackAudioRender(
    val sourceId: String,
    val path: String,
    val denoiseStrength: Float,
    val enabled: Boolean
) {
    /**
     * Render strength is a share from zero to one.
     */
    init {
        require(sourceId.isNotBlank() && path.isNotBlank())
        require(denoiseStrength in 0f..1f)
    }
}
