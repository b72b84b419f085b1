/*
 * Lists the two kinds of target a snapped time can land on.
 */
package ru.prirorio.voice.ui

enum class SnapKind {
    EVENT,
    GRID,
}
