/*
 * Import layout: SEQUENTIAL chains sources per kind on shared tracks, while SEPARATE gives each
 * source its own track.
 */
package ru.prirorio.voice.project

enum class ImportPlacement { SEQUENTIAL, SEPARATE }
