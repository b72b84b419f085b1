/*
 * Builds and edits video mosaics, which are a binary tree of MosaicNode windows divided by angled
 * splits plus a list of floating MosaicOverlay shapes. Every edit returns a new VideoMosaic made
 * with copy, so callers must keep the returned value. The tree is rebuilt through the bottom-up
 * transform helper and the overlay list is mapped. Edits find their target by id in the tree, the
 * overlays or both, and most throw IllegalArgumentException through require when nothing matches.
 * Edits that change split structure pass the result through MosaicGeometry.resolve before
 * returning it.
 */
package ru.prirorio.voice.project

import java.util.UUID

object MosaicEditor {
    fun preset(kind: MosaicPreset, trackIds: List<String>): VideoMosaic {
        // The counter is shared by the local builders, so ids are unique within one preset but
        // restart at 1 on every call. Arguments are evaluated before the call, so in split(0f,
        // 0.5f, leaf(), leaf()) the leaves become window-1 and window-2 and the split gets
        // split-3.
        var nextId = 0
        fun leaf(): MosaicNode = MosaicNode(id = "window-${++nextId}")
        fun split(angle: Float, position: Float, first: MosaicNode, second: MosaicNode): MosaicNode =
            MosaicNode(
                id = "split-${++nextId}",
                split = MosaicSplit(angleDegrees = angle, position = position, first = first, second = second),
            )
        // Chains splits at angle 0: rows(3) is a 1/3 split whose second side is a 1/2 split of two
        // leaves, giving three leaves. Count must be 1 or more, since lower values never reach the
        // base case.
        fun rows(count: Int): MosaicNode =
            if (count == 1) leaf() else split(0f, 1f / count, leaf(), rows(count - 1))
        // Each level adds a pair of leaves split at 90 degrees, so gridRows(2) yields four leaves
        // and gridRows(3) yields six. The base case is already a pair, so a count of 1 gives two
        // leaves.
        fun gridRows(count: Int): MosaicNode =
            if (count == 1) split(90f, 0.5f, leaf(), leaf())
            else split(0f, 1f / count, split(90f, 0.5f, leaf(), leaf()), gridRows(count - 1))
        // Same chaining as rows but at 90 degrees; columns(4) gives four leaves.
        fun columns(count: Int): MosaicNode =
            if (count == 1) leaf() else split(90f, 1f / count, leaf(), columns(count - 1))
        // A background window with the given shapes floating over it.
        fun shapes(vararg shapes: MosaicShape): VideoMosaic {
            // There are five fixed centres, taken in order, so at most five shapes fit before
            // indexing fails.
            val centers = listOf(0.25f to 0.25f, 0.75f to 0.25f, 0.25f to 0.75f, 0.75f to 0.75f, 0.5f to 0.5f)
            val background = leaf()
            // Overlay ids continue the shared counter after the background leaf, so one shape
            // gives window-1 and then shape-2. A lone shape gets the larger pair of sizes.
            val overlays = shapes.mapIndexed { index, shape ->
                val center = centers[index]
                MosaicOverlay(
                    "shape-${++nextId}",
                    shape,
                    center.first,
                    center.second,
                    if (shapes.size == 1) 0.6f else 0.42f,
                    if (shapes.size == 1) 0.38f else 0.27f,
                )
            }
            return VideoMosaic(background, overlays)
        }

        // Tree presets build their root here, while the three shape presets yield null and are
        // handled below. Worked count: FIVE_HERO_GRID is one leaf beside gridRows(2), which makes
        // five windows.
        val base = when (kind) {
            MosaicPreset.SINGLE -> leaf()
            MosaicPreset.TOP_BOTTOM -> split(0f, 0.5f, leaf(), leaf())
            MosaicPreset.SIDE_BY_SIDE -> split(90f, 0.5f, leaf(), leaf())
            MosaicPreset.GRID_4 -> gridRows(2)
            MosaicPreset.GRID_6 -> gridRows(3)
            MosaicPreset.HERO_SIDE -> split(90f, 2f / 3f, leaf(), rows(2))
            MosaicPreset.DIAGONAL -> split(45f, 0.5f, leaf(), leaf())
            MosaicPreset.THREE_STACK -> rows(3)
            MosaicPreset.THREE_COLUMNS -> columns(3)
            MosaicPreset.THREE_DIAGONAL -> split(45f, 0.5f, leaf(), split(-45f, 0.5f, leaf(), leaf()))
            MosaicPreset.FOUR_STACK -> rows(4)
            MosaicPreset.FOUR_COLUMNS -> columns(4)
            MosaicPreset.FIVE_HERO_GRID -> split(90f, 0.4f, leaf(), gridRows(2))
            MosaicPreset.FIVE_STACK -> rows(5)
            MosaicPreset.FIVE_COLUMNS -> columns(5)
            MosaicPreset.TWO_CIRCLES,
            MosaicPreset.FOUR_SHAPES,
            MosaicPreset.FIVE_SHAPES -> null
        }
        // Shape presets count the background as a window: TWO_CIRCLES is the background plus one
        // circle, FOUR_SHAPES adds three shapes and FIVE_SHAPES adds four. requireNotNull cannot
        // fail here because every other preset set base.
        val mosaic = when (kind) {
            MosaicPreset.TWO_CIRCLES -> shapes(MosaicShape.CIRCLE)
            MosaicPreset.FOUR_SHAPES -> shapes(
                MosaicShape.CIRCLE,
                MosaicShape.DIAMOND,
                MosaicShape.HEXAGON,
            )
            MosaicPreset.FIVE_SHAPES -> shapes(
                MosaicShape.CIRCLE,
                MosaicShape.OVAL,
                MosaicShape.TRIANGLE,
                MosaicShape.DIAMOND,
            )
            else -> VideoMosaic(requireNotNull(base))
        }
        // Records the preset in template, then fills windows from trackIds.
        return assignInOrder(mosaic.copy(template = kind), trackIds)
    }

    /**
     * The leaf becomes a split that keeps the leaf's id, so that id now names a split and later
     * leaf-only edits on it throw. Its track and content move to a new first child, the second
     * child starts empty, and the position starts at 0.5.
     */
    fun split(mosaic: VideoMosaic, windowId: String, angleDegrees: Float): VideoMosaic {
        val angle = normalizedMosaicAngle(angleDegrees)
        var found = false
        // transform visits children before their parent, so the two children created here are not
        // visited again.
        val updated = transform(mosaic.root) { node ->
            if (node.id != windowId) return@transform node
            require(node.split == null) { "Only a mosaic window can be divided" }
            found = true
            MosaicNode(
                id = node.id,
                split = MosaicSplit(
                    angleDegrees = angle,
                    position = 0.5f,
                    first = MosaicNode(id = newId(), trackId = node.trackId, content = node.content),
                    second = MosaicNode(id = newId()),
                ),
            )
        }
        require(found) { "Mosaic window not found" }
        return validated(mosaic.copy(root = updated))
    }

    fun updateSplit(
        mosaic: VideoMosaic,
        nodeId: String,
        angleDegrees: Float,
        position: Float,
    ): VideoMosaic {
        // NaN and infinite positions are rejected, while other values are clamped, so a drag past
        // the range stops at MIN_POSITION or MAX_POSITION instead of failing.
        val angle = normalizedMosaicAngle(angleDegrees)
        require(position.isFinite()) { "Mosaic split position must be finite" }
        var found = false
        val updated = transform(mosaic.root) { node ->
            if (node.id != nodeId) return@transform node
            val split = requireNotNull(node.split) { "Mosaic node has no split" }
            found = true
            node.copy(
                split = split.copy(
                    angleDegrees = angle,
                    position = position.coerceIn(MosaicSplit.MIN_POSITION, MosaicSplit.MAX_POSITION),
                ),
            )
        }
        require(found) { "Mosaic split not found" }
        return validated(mosaic.copy(root = updated))
    }

    /**
     * Sets, or clears with null, the track of one leaf or overlay matched by id. found is shared
     * by both passes, so a match in either one suffices.
     */
    fun assign(mosaic: VideoMosaic, windowId: String, trackId: String?): VideoMosaic {
        trackId?.let(::validateMosaicId)
        var found = false
        // A track appears once; reassigning an occupied window detaches it implicitly.
        val root = transform(mosaic.root) { node ->
            when {
                node.id == windowId -> {
                    require(node.split == null) { "Only a mosaic leaf can own a track" }
                    found = true
                    node.copy(trackId = trackId)
                }
                // For example, assigning track a to window-2 while window-1 holds a leaves
                // window-1 empty. A null trackId leaves every other window untouched.
                trackId != null && node.trackId == trackId -> node.copy(trackId = null)
                else -> node
            }
        }
        val overlays = mosaic.overlays.map { overlay ->
            when {
                overlay.id == windowId -> {
                    found = true
                    overlay.copy(trackId = trackId)
                }
                trackId != null && overlay.trackId == trackId -> overlay.copy(trackId = null)
                else -> overlay
            }
        }
        require(found) { "Mosaic window not found" }
        // No geometry check here, since only track ownership changed.
        return mosaic.copy(root = root, overlays = overlays)
    }

    fun updateContent(
        mosaic: VideoMosaic,
        windowId: String,
        content: MosaicContent,
    ): VideoMosaic {
        // The whole content is replaced, with its rotation normalized before it is stored.
        val normalized = content.copy(rotationDegrees = normalizedMosaicAngle(content.rotationDegrees))
        var found = false
        val root = transform(mosaic.root) { node ->
            if (node.id != windowId) node else {
                require(node.split == null) { "Only mosaic leaves have content" }
                found = true
                node.copy(content = normalized)
            }
        }
        val overlays = mosaic.overlays.map { overlay ->
            if (overlay.id == windowId) {
                found = true
                overlay.copy(content = normalized)
            } else overlay
        }
        require(found) { "Mosaic window not found" }
        return mosaic.copy(root = root, overlays = overlays)
    }

    fun updateWindowBorder(
        mosaic: VideoMosaic,
        windowId: String,
        borderStyle: MosaicBorderStyle,
    ): VideoMosaic {
        var found = false
        val root = transform(mosaic.root) { node ->
            if (node.id != windowId) node else {
                // Split nodes are rejected, while an overlay with the same id is also updated
                // below.
                require(node.split == null) { "Only mosaic windows have borders" }
                found = true
                node.copy(borderStyle = borderStyle)
            }
        }
        val overlays = mosaic.overlays.map { overlay ->
            if (overlay.id == windowId) {
                found = true
                overlay.copy(borderStyle = borderStyle)
            } else overlay
        }
        require(found) { "Mosaic window not found" }
        return mosaic.copy(root = root, overlays = overlays)
    }

    /**
     * Circles and ovals get the smaller height, and the other fields keep their defaults.
     */
    fun addOverlay(mosaic: VideoMosaic, shape: MosaicShape): VideoMosaic {
        val wide = shape == MosaicShape.CIRCLE || shape == MosaicShape.OVAL
        val overlay = MosaicOverlay(
            id = newId(),
            shape = shape,
            height = if (wide) 0.28125f else 0.35f,
        )
        // The new overlay goes to index 0, the end that reorderOverlay moves toward when
        // towardFront is true.
        return mosaic.copy(overlays = listOf(overlay) + mosaic.overlays)
    }

    fun updateOverlay(mosaic: VideoMosaic, overlay: MosaicOverlay): VideoMosaic {
        require(mosaic.overlays.any { it.id == overlay.id }) { "Mosaic overlay not found" }
        // assign runs first so the track is validated and stripped from every other window. The
        // map below then swaps in the normalized overlay, which still carries that trackId.
        val reassigned = assign(mosaic, overlay.id, overlay.trackId)
        val normalized = overlay.copy(
            rotationDegrees = normalizedMosaicAngle(overlay.rotationDegrees),
            content = overlay.content.copy(
                rotationDegrees = normalizedMosaicAngle(overlay.content.rotationDegrees),
            ),
        )
        return reassigned.copy(overlays = reassigned.overlays.map {
            if (it.id == overlay.id) normalized else it
        })
    }

    fun removeOverlay(mosaic: VideoMosaic, id: String): VideoMosaic {
        require(mosaic.overlays.any { it.id == id }) { "Mosaic overlay not found" }
        return mosaic.copy(overlays = mosaic.overlays.filterNot { it.id == id })
    }

    fun reorderOverlay(mosaic: VideoMosaic, id: String, towardFront: Boolean): VideoMosaic {
        val overlays = mosaic.overlays.toMutableList()
        val index = overlays.indexOfFirst { it.id == id }
        require(index >= 0) { "Mosaic overlay not found" }
        // Moves one step, and coerceIn pins the ends, so the overlay at index 0 moved toward front
        // stays put. The require above guarantees a non-empty list, which coerceIn needs.
        val target = (index + if (towardFront) -1 else 1).coerceIn(overlays.indices)
        if (target != index) {
            val value = overlays.removeAt(index)
            overlays.add(target, value)
        }
        return mosaic.copy(overlays = overlays)
    }

    /**
     * Returns the id and split of windowId's direct parent, searching first subtrees before second
     * ones. It returns null when windowId is the root, exists only among overlays, or is absent.
     */
    fun findSplitForWindow(
        mosaic: VideoMosaic,
        windowId: String,
    ): Pair<String, MosaicSplit>? = findSplit(windowId, mosaic.root)

    fun updateNearestWindowFrame(
        mosaic: VideoMosaic,
        windowId: String,
        angleDegrees: Float,
        position: Float,
    ): VideoMosaic {
        // With no parent split there is nothing to move, so the mosaic comes back unchanged
        // instead of throwing.
        val split = findSplitForWindow(mosaic, windowId) ?: return mosaic
        return updateSplit(mosaic, split.first, angleDegrees, position)
    }

    /**
     * All tracks are cleared first, then given out in the order MosaicGeometry.resolve lists
     * windows, with duplicates dropped before trimming. Example: tracks a, b, a, c over two
     * windows become a then b, and c is left out. With fewer tracks than windows, the remaining
     * windows stay empty.
     */
    fun assignInOrder(mosaic: VideoMosaic, trackIds: List<String>): VideoMosaic {
        var updated = clearAssignments(mosaic)
        val windows = MosaicGeometry.resolve(updated)
        trackIds.distinct().take(windows.size).forEachIndexed { index, trackId ->
            updated = assign(updated, windows[index].id, trackId)
        }
        return updated
    }

    /**
     * Split nodes are cleared as well, since transform visits every node.
     */
    fun clearAssignments(mosaic: VideoMosaic): VideoMosaic = mosaic.copy(
        root = transform(mosaic.root) { it.copy(trackId = null) },
        overlays = mosaic.overlays.map { it.copy(trackId = null) },
    )

    /**
     * Leaves end the search, and a split whose child matches wins over any deeper match.
     */
    private fun findSplit(windowId: String, node: MosaicNode): Pair<String, MosaicSplit>? {
        val split = node.split ?: return null
        if (split.first.id == windowId || split.second.id == windowId) {
            return node.id to split
        }
        return findSplit(windowId, split.first) ?: findSplit(windowId, split.second)
    }

    /**
     * Children are transformed first, then update sees the node with its new children. update runs
     * on every node, splits included, so each caller filters by id or kind itself.
     */
    private fun transform(
        node: MosaicNode,
        update: (MosaicNode) -> MosaicNode,
    ): MosaicNode {
        val withChildren = node.split?.let { split ->
            node.copy(
                split = split.copy(
                    first = transform(split.first, update),
                    second = transform(split.second, update),
                ),
            )
        } ?: node
        return update(withChildren)
    }

    /**
     * The resolved windows are discarded, so this call matters only for any exception it raises on
     * the new tree.
     */
    private fun validated(mosaic: VideoMosaic): VideoMosaic {
        MosaicGeometry.resolve(mosaic)
        return mosaic
    }

    /**
     * The mosaic- prefix keeps these random ids apart from the numbered ids that preset builds.
     */
    private fun newId() = "mosaic-${UUID.randomUUID()}"
}
