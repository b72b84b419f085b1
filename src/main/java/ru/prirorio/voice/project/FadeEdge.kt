/*
 * Which end of a clip a fade applies to: its start or its end.
 */
package ru.prirorio.voice.project

enum class FadeEdge { IN, OUT }
