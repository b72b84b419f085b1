/*
 * Supplies track colours. Indices inside the fixed list return its ARGB values, and higher indices
 * generate colours by stepping hue 137.508 degrees per index and converting from HSL.
 * nextAvailable walks indices from zero and returns the first colour not in the used set, so
 * palette gaps are filled before new colours are generated.
 */
package ru.prirorio.voice.project

import kotlin.math.abs

object TrackColorPalette {
    val colors: List<TrackColorOption> = listOf(
        TrackColorOption(0xFF7440ED.toInt(), "Фиолетовый"),
        TrackColorOption(0xFF38B58F.toInt(), "Мятный"),
        TrackColorOption(0xFF3977C9.toInt(), "Синий"),
        TrackColorOption(0xFFFF5573.toInt(), "Коралловый"),
        TrackColorOption(0xFFFFA63D.toInt(), "Оранжевый"),
        TrackColorOption(0xFF22B8CF.toInt(), "Бирюзовый"),
        TrackColorOption(0xFFD14ED6.toInt(), "Розовый"),
        TrackColorOption(0xFF74B816.toInt(), "Лаймовый"),
        TrackColorOption(0xFFE2B93B.toInt(), "Янтарный"),
        TrackColorOption(0xFF5C7CFA.toInt(), "Индиго"),
        TrackColorOption(0xFF12B886.toInt(), "Зелёный"),
        TrackColorOption(0xFFE8590C.toInt(), "Красно-оранжевый")
    )

    fun colorForIndex(index: Int): Int =
        if (index < colors.size) {
            // Negative indices also take this branch and are clamped to the first colour.
            colors[index.coerceAtLeast(0)].argb
        } else {
            val hue = index * 137.508f % 360f
            val normalizedHue = (hue + 360f) % 360f
            // Even and odd indices alternate lightness. For example, index 12 gives hue 1650.096 %
            // 360 ≈ 210.1 at lightness 0.55.
            val lightness = if (index % 2 == 0) 0.55f else 0.63f
            hslToArgb(normalizedHue, saturation = 0.68f, lightness = lightness)
        }

    fun nextAvailable(used: Collection<Int>): Int {
        val taken = used.toHashSet()
        var index = 0
        while (true) {
            val candidate = colorForIndex(index)
            if (candidate !in taken) {
                return candidate
            }
            index++
        }
    }

    private fun hslToArgb(hue: Float, saturation: Float, lightness: Float): Int {
        val chroma = (1f - abs(2f * lightness - 1f)) * saturation
        val huePrime = hue / 60f
        val second = chroma * (1f - abs(huePrime % 2f - 1f))
        // Chooses the hue sextant from the integer part; values 0 to 4 match their cases and
        // anything else uses the last one.
        val (red, green, blue) = when (huePrime.toInt()) {
            0 -> Triple(chroma, second, 0f)
            1 -> Triple(second, chroma, 0f)
            2 -> Triple(0f, chroma, second)
            3 -> Triple(0f, second, chroma)
            4 -> Triple(second, 0f, chroma)
            else -> Triple(chroma, 0f, second)
        }
        val match = lightness - chroma / 2f
        fun channel(value: Float) = ((value + match) * 255f).toInt().coerceIn(0, 255)
        return (0xFF shl 24) or
            (channel(red) shl 16) or
            (channel(green) shl 8) or
            channel(blue)
    }
}
