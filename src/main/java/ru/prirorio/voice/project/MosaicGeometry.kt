/*
 * Turns a VideoMosaic into window polygons on a unit canvas and places media inside them. resolve
 * first converts each overlay to a shape polygon trimmed to the canvas. It then recursively cuts
 * the canvas along the root's split tree, so overlay windows come before tree leaves in the
 * result. Both the trims and the cuts use the same half-plane clip, and hitTest and
 * contentPlacement work on the windows that resolve produces.
 */
package ru.prirorio.voice.project

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object MosaicGeometry {
  /**
   * Width over height of the portrait canvas; x values are multiplied by it before any rotation so
   * angles are measured in proportional space.
   */
  const val CANVAS_ASPECT: Float = 9f / 16f
  private val canvas =
    listOf(
      MosaicPoint(0f, 0f),
      MosaicPoint(1f, 0f),
      MosaicPoint(1f, 1f),
      MosaicPoint(0f, 1f),
    )

  fun resolve(mosaic: VideoMosaic): List<MosaicWindow> {
    val windows = mutableListOf<MosaicWindow>()
    for (overlay in mosaic.overlays) {
      val polygon = overlayPolygon(overlay)
      // The unclipped bounds are kept as contentBounds, so media keeps its full size and center
      // even when the canvas edge cuts the shape.
      val box =
        MosaicBounds(
          polygon.minOf(MosaicPoint::x),
          polygon.minOf(MosaicPoint::y),
          polygon.maxOf(MosaicPoint::x),
          polygon.maxOf(MosaicPoint::y),
        )
      // Trim the overlay to the unit canvas square.
      val clipped = clip(clip(clip(clip(polygon, 1f, 0f, 1f, true), 1f, 0f, 0f, false), 0f, 1f, 1f, true), 0f, 1f, 0f, false)
      // Overlays lying wholly off the canvas or collapsing to a sliver are dropped silently,
      // unlike tree leaves, which fail in visit; the negated comparison also rejects a NaN area.
      if (clipped.size < 3 || !(area(clipped) > MIN_AREA)) continue
      windows +=
        MosaicWindow(
          overlay.id,
          clipped,
          overlay.trackId,
          overlay.content,
          box,
          overlay.borderStyle ?: MosaicBorderStyle(mosaic.borderWidth, mosaic.borderColor),
        )
    }
    // Tree leaves are appended after the overlays, so hitTest reports an overlay ahead of any leaf
    // beneath it.
    visit(windows, mosaic, mosaic.root, canvas)
    return windows
  }

  private fun visit(
    windows: MutableList<MosaicWindow>,
    mosaic: VideoMosaic,
    node: MosaicNode,
    polygon: List<MosaicPoint>,
  ) {
    val split = node.split
    if (split == null) {
      // A leaf whose region clips away to nothing aborts the whole resolve instead of being
      // skipped.
      require(polygon.size >= 3 && area(polygon) > MIN_AREA) { "Mosaic contains a degenerate window" }
      windows +=
        MosaicWindow(
          node.id,
          polygon,
          node.trackId,
          node.content,
          null,
          node.borderStyle ?: MosaicBorderStyle(mosaic.borderWidth, mosaic.borderColor),
        )
      return
    }
    val radians = Math.toRadians(normalizedMosaicAngle(split.angleDegrees).toDouble())
    // At 0 degrees the normal is (0, 1), so the cut runs horizontally.
    val nx = (sin(radians) * CANVAS_ASPECT).toFloat()
    val ny = kotlin.math.cos(radians).toFloat()
    // Split line is placed at a fraction of the polygon's extent along the split normal.
    val projected = polygon.map { it.x * nx + it.y * ny }
    val minimum = projected.minOf { it }
    val maximum = projected.maxOf { it }
    // Example: on the full canvas at 0 degrees the projections are the y values 0..1, so position
    // 0.3 puts the cut at y = 0.3; first gets the part with y <= 0.3 and second gets the rest.
    val threshold = minimum + (maximum - minimum) * split.position
    visit(windows, mosaic, split.first, clip(polygon, nx, ny, threshold, true))
    visit(windows, mosaic, split.second, clip(polygon, nx, ny, threshold, false))
  }

  fun hitTest(mosaic: VideoMosaic, point: MosaicPoint): String? =
    resolve(mosaic).firstOrNull { contains(it.polygon, point) }?.id

  /**
   * Example: a window 0.5 wide and 1 tall with a 16:9 source on the 9:16 canvas gives w = max(0.5,
   * 1 × (16/9) / (9/16)) ≈ 3.16 and h = max(1, ≈0.16) = 1, before scale.
   */
  fun contentPlacement(window: MosaicWindow, sourceAspect: Float, canvasAspect: Float = CANVAS_ASPECT): MosaicPlacement {
    require(Math.abs(sourceAspect) <= Float.MAX_VALUE && sourceAspect > 0f) { "Invalid media aspect ratio" }
    require(Math.abs(canvasAspect) <= Float.MAX_VALUE && canvasAspect > 0f) { "Invalid media aspect ratio" }
    require(window.polygon.size >= 3) { "Cannot place content in an empty window" }
    // Overlay windows use their unclipped box, while tree leaves fall back to the bounds of their
    // polygon.
    val left = window.contentBounds?.left ?: window.polygon.minOf(MosaicPoint::x)
    val right = window.contentBounds?.right ?: window.polygon.maxOf(MosaicPoint::x)
    val top = window.contentBounds?.top ?: window.polygon.minOf(MosaicPoint::y)
    val bottom = window.contentBounds?.bottom ?: window.polygon.maxOf(MosaicPoint::y)
    val width = right - left
    val height = bottom - top
    // Cover the window box while keeping the source aspect ratio.
    val w = max(width, height * sourceAspect / canvasAspect) * window.content.scale
    val h = max(height, width * canvasAspect / sourceAspect) * window.content.scale
    require(Math.abs(w) <= Float.MAX_VALUE && Math.abs(h) <= Float.MAX_VALUE) {
      "Media aspect ratio exceeds mosaic bounds"
    }
    // Offsets are fractions of the window size, so an offsetX of 0.5 moves the center right by
    // half the width.
    return MosaicPlacement(
      (left + right) / 2f + window.content.offsetX * width,
      (top + bottom) / 2f + window.content.offsetY * height,
      w,
      h,
      normalizedMosaicAngle(window.content.rotationDegrees),
    )
  }

  /**
   * CIRCLE and OVAL share one 64-point polygon; any difference between them comes only from width
   * and height.
   */
  private fun overlayPolygon(overlay: MosaicOverlay): List<MosaicPoint> {
    val source =
      when (overlay.shape) {
        MosaicShape.RECTANGLE -> listOf(-.5f to -.5f, .5f to -.5f, .5f to .5f, -.5f to .5f)
        MosaicShape.TRIANGLE -> listOf(0f to -.5f, .5f to .5f, -.5f to .5f)
        MosaicShape.CIRCLE,
        MosaicShape.OVAL,
          ->
          (0 until 64).map {
            val angle = 2.0 * PI * it / 64.0
            (cos(angle).toFloat() / 2f) to (sin(angle).toFloat() / 2f)
          }
        MosaicShape.DIAMOND -> listOf(0f to -.5f, .5f to 0f, 0f to .5f, -.5f to 0f)
        MosaicShape.HEXAGON ->
          listOf(-.25f to -.5f, .25f to -.5f, .5f to 0f, .25f to .5f, -.25f to .5f, -.5f to 0f)
      }
    val radians = Math.toRadians(normalizedMosaicAngle(overlay.rotationDegrees).toDouble())
    val cosine = kotlin.math.cos(radians).toFloat()
    val sine = sin(radians).toFloat()
    // Rotate in aspect-corrected space so shapes are not skewed on the non-square canvas.
    return source.map { (x, y) ->
      val sx = x * overlay.width * CANVAS_ASPECT
      val sy = y * overlay.height
      MosaicPoint(overlay.centerX + (sx * cosine - sy * sine) / CANVAS_ASPECT, overlay.centerY + sx * sine + sy * cosine)
    }
  }

  // Clips the polygon against the half-plane nx*x + ny*y <= threshold (lower) or >= threshold.
  private fun clip(
    points: List<MosaicPoint>,
    nx: Float,
    ny: Float,
    threshold: Float,
    lower: Boolean,
  ): List<MosaicPoint> {
    if (points.isEmpty()) return emptyList()
    fun distance(point: MosaicPoint) = point.x * nx + point.y * ny - threshold
    fun inside(value: Float) = if (lower) value <= 0f else value >= 0f
    val result = mutableListOf<MosaicPoint>()
    // Starting from the last vertex makes the closing edge, back to the first vertex, get clipped
    // too.
    var previous = points.last()
    var previousDistance = distance(previous)
    for (current in points) {
      val currentDistance = distance(current)
      if (inside(currentDistance) != inside(previousDistance)) {
        // Fraction along the edge where the distance crosses zero; the inside flags differ, so the
        // two distances cannot be equal and the denominator is nonzero.
        val f = previousDistance / (previousDistance - currentDistance)
        result +=
          MosaicPoint(
            previous.x + (current.x - previous.x) * f,
            previous.y + (current.y - previous.y) * f,
          )
      }
      if (inside(currentDistance)) result += current
      previous = current
      previousDistance = currentDistance
    }
    // Drops vertices nearly equal to their successor; for example, a vertex lying exactly on the
    // line is added once as an inside point and again as a crossing.
    return result.filterIndexed { index, point ->
      val next = result[(index + 1) % result.size]
      kotlin.math.abs(point.x - next.x) + kotlin.math.abs(point.y - next.y) > MIN_EDGE
    }
  }

  /**
   * Inside means no two edges put the point on opposite sides, which holds for convex polygons in
   * either winding; points on an edge count as inside.
   */
  private fun contains(polygon: List<MosaicPoint>, point: MosaicPoint): Boolean {
    var positive = false
    var negative = false
    for (index in polygon.indices) {
      val start = polygon[index]
      val end = polygon[(index + 1) % polygon.size]
      val cross = (end.x - start.x) * (point.y - start.y) - (end.y - start.y) * (point.x - start.x)
      if (cross > EPSILON) positive = true
      if (cross < -EPSILON) negative = true
    }
    return !positive || !negative
  }

  /**
   * Shoelace formula; the absolute value discards the winding sign, so clockwise and
   * counterclockwise polygons both give a positive area.
   */
  internal fun area(polygon: List<MosaicPoint>): Float {
    var sum = 0.0
    for (index in polygon.indices) {
      val current = polygon[index]
      val next = polygon[(index + 1) % polygon.size]
      sum += current.x * next.y - next.x * current.y
    }
    return Math.abs(sum.toFloat()) / 2f
  }

  private const val EPSILON = 1e-6f
  private const val MIN_AREA = 1e-9f
  private const val MIN_EDGE = 1e-8f
}
