/*
 * Data holder for a window's polygon outline, track, content, optional content bounds and border.
 */
package ru.prirorio.voice.project

data class MosaicWindow(
    val id: String,
    val polygon: List<MosaicPoint>,
    val trackId: String?,
    val content: MosaicContent,
    val contentBounds: MosaicBounds? = null,
    val borderStyle: MosaicBorderStyle = MosaicBorderStyle()
)
