package ru.prirorio.voice.video

/** Смещение центра слоя в пикселях предпросмотра. */
data class PreviewTranslation(val xPixels: Float, val yPixels: Float)
