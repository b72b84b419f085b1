/*
 * Kinds of media a timeline clip can carry: audio, video or still image.
 */
package ru.prirorio.voice.project

enum class ClipMediaKind { AUDIO, VIDEO, IMAGE }
