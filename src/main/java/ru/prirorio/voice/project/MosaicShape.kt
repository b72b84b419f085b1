/*
 * Overlay outlines, stored by constant name, so renaming one breaks valueOf when decoding.
 */
package ru.prirorio.voice.project

enum class MosaicShape {
    RECTANGLE, TRIANGLE, CIRCLE, OVAL, DIAMOND, HEXAGON
}
