package ru.prirorio.voice.project

import java.util.Properties

/**
 * The project's output frame and what goes over it: the frame's [aspect] ("9:16", "1:1" or
 * "16:9"), a blurred copy of a fitted clip around it, a title at a normalized position (0 to 1
 * from the top left), the camera's recording quality ("FHD", "HD" or "SD") and [subtitles]: the
 * clips' notes as captions while their clips play.
 */
data class VideoOptions(
    val aspect: String = "9:16",
    val backgroundBlur: Boolean = false,
    val title: String = "",
    val titleX: Float = 0.5f,
    val titleY: Float = 0.15f,
    val quality: String = "FHD",
    val subtitles: Boolean = false,
) {
    /**
     * decode passes stored values through these checks too, so an unknown aspect or quality, or a
     * title position outside 0 to 1, throws IllegalArgumentException.
     */
    init {
        require(aspect in SIZES && quality in QUALITIES)
        require(titleX in 0f..1f && titleY in 0f..1f)
    }

    /**
     * getValue cannot miss because init rejects unknown aspects; "16:9" gives 1920 by 1080.
     */
    val width: Int get() = SIZES.getValue(aspect).first
    val height: Int get() = SIZES.getValue(aspect).second

    /**
     * Keys must stay in step with decode; booleans and floats are stored as their toString text.
     */
    fun encode(properties: Properties) = properties.run {
        setProperty("video.aspect", aspect)
        setProperty("video.backgroundBlur", backgroundBlur.toString())
        setProperty("video.title", title)
        setProperty("video.titleX", titleX.toString())
        setProperty("video.titleY", titleY.toString())
        setProperty("video.quality", quality)
        setProperty("video.subtitles", subtitles.toString())
    }

    /**
     * In decode, a missing boolean reads as false and an unparsable title position falls back to
     * its default.
     */
    companion object {
        val SIZES = mapOf("9:16" to (1080 to 1920), "1:1" to (1080 to 1080), "16:9" to (1920 to 1080))
        val QUALITIES = listOf("FHD", "HD", "SD")

        /** Projects saved before these options get the defaults. */
        fun decode(properties: Properties) = VideoOptions(
            properties.getProperty("video.aspect") ?: "9:16",
            properties.getProperty("video.backgroundBlur").toBoolean(),
            properties.getProperty("video.title").orEmpty(),
            properties.getProperty("video.titleX")?.toFloatOrNull() ?: 0.5f,
            properties.getProperty("video.titleY")?.toFloatOrNull() ?: 0.15f,
            properties.getProperty("video.quality") ?: "FHD",
            properties.getProperty("video.subtitles").toBoolean(),
        )
    }
}
