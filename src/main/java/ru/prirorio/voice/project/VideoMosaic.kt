/*
 * Describes a video mosaic as a tree of split windows plus floating overlays, and rejects an
 * invalid layout as soon as it is built. The init block checks the border and overlay limits
 * first. A recursive walk over the tree then fills id and track sets that the overlay loop reuses,
 * so every window id is unique across the tree and the overlays, and each track fills at most one
 * window.
 */
package ru.prirorio.voice.project

data class VideoMosaic(
    val root: MosaicNode,
    val overlays: List<MosaicOverlay> = emptyList(),
    val borderWidth: Float = 0f,
    val borderColor: Long = 0xFFFF_FFFFL,
    val template: MosaicPreset? = null,
) {
    init {
        require(borderWidth.isFinite() && borderWidth in 0f..0.05f) {
            "Mosaic border width is out of range"
        }
        // The color is a 32-bit value held in a Long, so any negative value or any value above
        // 0xFFFFFFFF fails.
        require(borderColor in 0..0xFFFF_FFFFL) { "Mosaic border color is out of range" }
        require(overlays.size <= MAX_OVERLAYS) { "Too many mosaic overlays" }
        val nodeIds = mutableSetOf<String>()
        val trackIds = mutableSetOf<String>()
        var nodeCount = 0
        // Walks the split tree, bounding depth and node count and rejecting reused ids or tracks.
        fun visit(node: MosaicNode, depth: Int) {
            // The root has depth 0, so up to nine levels are allowed; the count rises before the
            // check, so a 128th node fails.
            require(depth <= MAX_DEPTH && ++nodeCount <= MAX_NODES) { "Mosaic tree is too large" }
            require(nodeIds.add(node.id)) { "Duplicate mosaic window id" }
            node.trackId?.let { require(trackIds.add(it)) { "A track may occupy only one mosaic window" } }
            node.split?.let { split ->
                visit(split.first, depth + 1)
                visit(split.second, depth + 1)
            }
        }
        visit(root, 0)
        for (overlay in overlays) {
            require(nodeIds.add(overlay.id)) { "Duplicate mosaic window id" }
            overlay.trackId?.let { require(trackIds.add(it)) { "A track may occupy only one mosaic window" } }
        }
    }

    companion object {
        const val MAX_DEPTH = 8
        const val MAX_NODES = 127
        const val MAX_OVERLAYS = 32
    }
}
