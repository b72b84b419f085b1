/*
 * The two mosaic editing modes, windows or content.
 */
package ru.prirorio.voice.ui

enum class MosaicEditMode { WINDOWS, CONTENT }
