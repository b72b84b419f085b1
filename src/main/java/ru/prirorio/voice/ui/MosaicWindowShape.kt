/*
 * A Compose Shape for a mosaic window. Whenever an outline is requested, it builds a generic
 * outline from mosaicPath, using the stored points and the current width and height.
 */
package ru.prirorio.voice.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import ru.prirorio.voice.project.MosaicPoint

class MosaicWindowShape(
    private val points: List<MosaicPoint>
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline = Outline.Generic(mosaicPath(points, size.width, size.height))
}
