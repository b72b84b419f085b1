/*
 * Writes a VideoMosaic into flat java.util.Properties under a caller-chosen key prefix and reads
 * it back. encode clears the prefix, flattens the split tree in pre-order into numbered node
 * entries that point to their children by index, then writes the overlays. decode rebuilds the
 * tree recursively from the root index and rejects missing, non-finite, out-of-range, cyclic or
 * unreachable entries. Both directions pass the mosaic to MosaicGeometry.resolve. A null mosaic is
 * stored as the absence of every key under the prefix.
 */
package ru.prirorio.voice.project

import java.util.Properties

internal object MosaicPropertiesCodec {
    fun encode(properties: Properties, key: String, mosaic: VideoMosaic?) {
        // Old keys under the prefix are dropped first, so a smaller mosaic leaves no stale node or
        // overlay entries behind. For a null mosaic this removal is the whole encoding, and decode
        // reads it back as null.
        properties.stringPropertyNames().filter { it.startsWith("$key.") }
            .forEach(properties::remove)
        mosaic ?: return
        MosaicGeometry.resolve(mosaic)
        properties.setProperty("$key.version", "1")
        properties.setProperty("$key.border.width", mosaic.borderWidth.toString())
        properties.setProperty("$key.border.color", mosaic.borderColor.toString())
        mosaic.template?.let { properties.setProperty("$key.template", it.name) }
        val nodes = ArrayList<MosaicNode>()
        // Pre-order traversal, so the root always gets index 0.
        fun flatten(node: MosaicNode) {
            nodes += node
            node.split?.let {
                flatten(it.first)
                flatten(it.second)
            }
        }
        flatten(mosaic.root)
        // Maps each node id to its pre-order slot: for a root split into leaves A and B the list
        // is [root, A, B], so the root's first is 1 and its second is 2.
        val indexes = nodes.mapIndexed { index, node -> node.id to index }.toMap()
        properties.setProperty("$key.root", "0")
        properties.setProperty("$key.node.count", nodes.size.toString())
        nodes.forEachIndexed { index, node ->
            val nodeKey = "$key.node.$index"
            properties.setProperty("$nodeKey.id", node.id)
            // A null track is written as an empty string, and decode turns an empty string back
            // into null.
            properties.setProperty("$nodeKey.track", node.trackId.orEmpty())
            encodeContent(properties, "$nodeKey.content", node.content)
            encodeBorder(properties, "$nodeKey.border", node.borderStyle)
            // Boolean.toString gives exactly the "true" and "false" markers that decode accepts.
            properties.setProperty("$nodeKey.split", (node.split != null).toString())
            node.split?.let { split ->
                properties.setProperty("$nodeKey.angle", split.angleDegrees.toString())
                properties.setProperty("$nodeKey.position", split.position.toString())
                properties.setProperty("$nodeKey.first", indexes.getValue(split.first.id).toString())
                properties.setProperty("$nodeKey.second", indexes.getValue(split.second.id).toString())
            }
        }
        properties.setProperty("$key.overlay.count", mosaic.overlays.size.toString())
        mosaic.overlays.forEachIndexed { index, overlay ->
            val overlayKey = "$key.overlay.$index"
            properties.setProperty("$overlayKey.id", overlay.id)
            properties.setProperty("$overlayKey.shape", overlay.shape.name)
            properties.setProperty("$overlayKey.centerX", overlay.centerX.toString())
            properties.setProperty("$overlayKey.centerY", overlay.centerY.toString())
            properties.setProperty("$overlayKey.width", overlay.width.toString())
            properties.setProperty("$overlayKey.height", overlay.height.toString())
            properties.setProperty("$overlayKey.rotation", overlay.rotationDegrees.toString())
            properties.setProperty("$overlayKey.track", overlay.trackId.orEmpty())
            encodeContent(properties, "$overlayKey.content", overlay.content)
            encodeBorder(properties, "$overlayKey.border", overlay.borderStyle)
        }
    }

    fun decode(properties: Properties, key: String): VideoMosaic? {
        // A missing version key means no mosaic, but only when nothing else exists under the
        // prefix; stray keys without a version count as a damaged layout.
        val version = properties.getProperty("$key.version")
            ?: return if (properties.stringPropertyNames().any { it.startsWith("$key.") }) {
                throw IllegalArgumentException("Incomplete mosaic layout")
            } else null
        require(version == "1") { "Unsupported mosaic layout version" }
        val count = required(properties, "$key.node.count").toInt()
        require(count in 1..VideoMosaic.MAX_NODES) { "Mosaic node count is out of range" }
        val seen = BooleanArray(count)
        // Rebuilds one node and its subtree; depth grows by one per split level, which bounds the
        // recursion at MAX_DEPTH.
        fun node(index: Int, depth: Int): MosaicNode {
            // The index is checked before seen[index] is read, so a bad child reference fails with
            // this message rather than an array bounds error.
            require(depth <= VideoMosaic.MAX_DEPTH && index in 0 until count) { "Mosaic tree exceeds bounds" }
            // Marking nodes as visited lets each index be used only once: with count 3 and a root
            // whose first and second are both 1, the second visit throws here.
            require(!seen[index]) { "Mosaic tree contains a cycle or shared child" }
            seen[index] = true
            val nodeKey = "$key.node.$index"
            // Only the exact strings "true" and "false" are accepted. For a split, angle and
            // position are read before both children, and MosaicSplit's init rejects a position
            // outside its allowed range.
            val split = when (required(properties, "$nodeKey.split")) {
                "false" -> null
                "true" -> MosaicSplit(
                    angleDegrees = number(properties, "$nodeKey.angle"),
                    position = number(properties, "$nodeKey.position"),
                    first = node(required(properties, "$nodeKey.first").toInt(), depth + 1),
                    second = node(required(properties, "$nodeKey.second").toInt(), depth + 1)
                )
                else -> error("Invalid mosaic split marker")
            }
            return MosaicNode(
                id = required(properties, "$nodeKey.id"),
                trackId = required(properties, "$nodeKey.track").ifEmpty { null },
                content = decodeContent(properties, "$nodeKey.content"),
                split = split,
                borderStyle = decodeBorder(properties, "$nodeKey.border")
            )
        }
        val root = node(required(properties, "$key.root").toInt(), 0)
        // Every stored node must be reachable from the root, so the count cannot include unused
        // entries.
        require(seen.all { it }) { "Mosaic contains unreachable nodes" }
        val overlayCount = required(properties, "$key.overlay.count").toInt()
        require(overlayCount in 0..VideoMosaic.MAX_OVERLAYS) { "Mosaic overlay count is out of range" }
        val overlays = List(overlayCount) { index ->
            val overlayKey = "$key.overlay.$index"
            // Any missing overlay key throws, and MosaicShape.valueOf throws
            // IllegalArgumentException for an unknown shape name.
            MosaicOverlay(
                id = required(properties, "$overlayKey.id"),
                shape = MosaicShape.valueOf(required(properties, "$overlayKey.shape")),
                centerX = number(properties, "$overlayKey.centerX"),
                centerY = number(properties, "$overlayKey.centerY"),
                width = number(properties, "$overlayKey.width"),
                height = number(properties, "$overlayKey.height"),
                rotationDegrees = number(properties, "$overlayKey.rotation"),
                trackId = required(properties, "$overlayKey.track").ifEmpty { null },
                content = decodeContent(properties, "$overlayKey.content"),
                borderStyle = decodeBorder(properties, "$overlayKey.border")
            )
        }
        val mosaic = VideoMosaic(
            root = root,
            overlays = overlays,
            borderWidth = number(properties, "$key.border.width"),
            borderColor = required(properties, "$key.border.color").toLong(),
            template = properties.getProperty("$key.template")?.let { MosaicPreset.valueOf(it) }
        )
        MosaicGeometry.resolve(mosaic)
        return mosaic
    }

    private fun encodeContent(
        properties: Properties,
        key: String,
        content: MosaicContent
    ) {
        properties.setProperty("$key.scale", content.scale.toString())
        properties.setProperty("$key.offsetX", content.offsetX.toString())
        properties.setProperty("$key.offsetY", content.offsetY.toString())
        properties.setProperty("$key.rotation", content.rotationDegrees.toString())
    }

    private fun decodeContent(properties: Properties, key: String): MosaicContent =
        MosaicContent(
            number(properties, "$key.scale"),
            number(properties, "$key.offsetX"),
            number(properties, "$key.offsetY"),
            number(properties, "$key.rotation")
        )

    private fun encodeBorder(
        properties: Properties,
        key: String,
        border: MosaicBorderStyle?
    ) {
        // A null border writes no keys; decodeBorder detects this by the missing width and returns
        // null.
        if (border == null) return
        properties.setProperty("$key.width", border.width.toString())
        properties.setProperty("$key.color", border.color.toString())
    }

    private fun decodeBorder(properties: Properties, key: String): MosaicBorderStyle? {
        // The width key alone decides whether a border exists; once it is present, the color key
        // is required.
        val width = properties.getProperty("$key.width") ?: return null
        return MosaicBorderStyle(
            width = width.toFloat().also { require(it.isFinite()) { "Nonfinite mosaic value: $key.width" } },
            color = required(properties, "$key.color").toLong()
        )
    }

    /**
     * Missing keys throw IllegalStateException through error, while malformed text passed to
     * toInt, toFloat or toLong throws NumberFormatException, so callers of decode can see either
     * exception type.
     */
    private fun required(properties: Properties, key: String): String =
        properties.getProperty(key) ?: error("Missing mosaic property: $key")

    /**
     * toFloat accepts "NaN" and "Infinity", so this finiteness check is what rejects them.
     */
    private fun number(properties: Properties, key: String): Float =
        required(properties, key).toFloat().also { require(it.isFinite()) { "Nonfinite mosaic value: $key" } }
}
