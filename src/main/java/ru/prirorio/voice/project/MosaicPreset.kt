/*
 * Mosaic layout choices, plus a lookup from window count to the presets offered for that count.
 */
package ru.prirorio.voice.project

enum class MosaicPreset {
    SINGLE,
    TOP_BOTTOM,
    SIDE_BY_SIDE,
    GRID_4,
    GRID_6,
    HERO_SIDE,
    DIAGONAL,
    TWO_CIRCLES,
    THREE_STACK,
    THREE_COLUMNS,
    THREE_DIAGONAL,
    FOUR_STACK,
    FOUR_COLUMNS,
    FOUR_SHAPES,
    FIVE_HERO_GRID,
    FIVE_STACK,
    FIVE_COLUMNS,
    FIVE_SHAPES;

    companion object {
        /**
         * Counts 2 to 5 each yield four presets, while SINGLE and GRID_6 are never returned. Any
         * other count, such as 1 or 6, gives an empty list.
         */
        fun layoutsForWindowCount(count: Int): List<MosaicPreset> = when (count) {
            2 -> listOf(TOP_BOTTOM, SIDE_BY_SIDE, DIAGONAL, TWO_CIRCLES)
            3 -> listOf(HERO_SIDE, THREE_STACK, THREE_COLUMNS, THREE_DIAGONAL)
            4 -> listOf(GRID_4, FOUR_STACK, FOUR_COLUMNS, FOUR_SHAPES)
            5 -> listOf(FIVE_HERO_GRID, FIVE_STACK, FIVE_COLUMNS, FIVE_SHAPES)
            else -> emptyList()
        }
    }
}
