/*
 * Maps five fixed compression levels onto EffectSettings: applyTo writes a level into the
 * settings, and matching finds which level, if any, the settings already hold.
 */
package ru.prirorio.voice.effects

/**
 * User-facing compression levels.
 * The values always rewrite the same compressor fields.
 */
enum class CompressionStrength(
    val label: String,
    private val thresholdDb: Float,
    private val ratio: Float,
    private val attackMs: Float,
    private val releaseMs: Float,
    private val makeupDb: Float,
) {
    /**
     * Each step lowers the threshold by 7 dB and raises ratio and makeup gain, while shortening
     * attack and release.
     */
    GENTLE("1 · Мягко", -10f, 2f, 20f, 170f, 0f),
    LIGHT("2 · Легко", -17f, 3f, 16f, 150f, 1f),
    MEDIUM("3 · Средне", -24f, 4f, 12f, 130f, 2f),
    STRONG("4 · Сильно", -31f, 6f, 9f, 110f, 3f),
    MAXIMUM("5 · Плотно", -38f, 10f, 6f, 90f, 4f);

    fun applyTo(settings: EffectSettings): EffectSettings = settings.copy(
        compression = 1f,
        compressorThresholdDb = thresholdDb,
        compressorRatio = ratio,
        compressorAttackMs = attackMs,
        compressorReleaseMs = releaseMs,
        compressorMakeupGainDb = makeupDb,
    )

    companion object {
        // A level matches only if applying it changes nothing: compression must be exactly 1 and
        // all five fields equal, otherwise the result is null.
        fun matching(settings: EffectSettings): CompressionStrength? = entries.firstOrNull {
            it.applyTo(settings) == settings
        }
    }
}
