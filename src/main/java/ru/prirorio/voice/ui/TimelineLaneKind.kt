/*
 * Kinds of media a timeline lane can hold.
 */
package ru.prirorio.voice.ui

enum class TimelineLaneKind { VIDEO, AUDIO, IMAGE }
