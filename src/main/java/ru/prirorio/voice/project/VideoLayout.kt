/*
 * Enumerates four video layouts: single, top-bottom, side-by-side, picture-in-picture.
 */
package ru.prirorio.voice.project

enum class VideoLayout { SINGLE, TOP_BOTTOM, SIDE_BY_SIDE, PICTURE_IN_PICTURE }
