/*
 * Formats effect parameter values as short display strings with unit labels.
 */
package ru.prirorio.voice.effects

import java.util.Locale
import kotlin.math.log10

object EffectParameterDisplay {
    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the device locale is.
     */
    fun decibels(value: Float): String = "%.1f дБ".format(Locale.ROOT, value)

    /**
     * Converts linear gain to decibels, so 0.5 shows as −6.0 дБ; zero or below shows minus
     * infinity.
     */
    fun gain(linear: Float): String = if (linear <= 0f) {
        "−∞ дБ"
    } else {
        decibels(20f * log10(linear))
    }

    fun ratio(value: Float): String = "%.1f:1".format(Locale.ROOT, value)

    fun milliseconds(value: Float): String = "%.0f мс".format(Locale.ROOT, value)

    fun seconds(value: Float): String = "%.1f с".format(Locale.ROOT, value)

    fun percent(value: Float): String = "%.0f %%".format(Locale.ROOT, value * 100f)
}
