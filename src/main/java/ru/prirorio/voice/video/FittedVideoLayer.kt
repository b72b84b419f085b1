package ru.prirorio.voice.video

/** Размер слоя после aspect-fit внутри доступного canvas. */
data class FittedVideoLayer(val widthPixels: Float, val heightPixels: Float)
