/*
 * Supplies the built-in effect presets by id, marks user-edited settings as custom, and picks the
 * display label for a settings object from its template id and the user's saved presets.
 */
package ru.prirorio.voice.effects

public object BuiltInEffectPresets {
    /**
     * Unknown ids return null; "manual" is the plain default settings, and every field a preset
     * leaves out keeps its EffectSettings default.
     */
    public fun settings(id: String): EffectSettings? = when (id) {
        "voice" -> EffectSettings(
            templateId = id,
            denoiseStrength = 1f,
            eq80GainDb = -3f, eq250GainDb = -1.5f, eq4000GainDb = 2f,
            compressorThresholdDb = -20f, compressorRatio = 3f,
            compressorAttackMs = 12f, compressorReleaseMs = 140f, compressorMakeupGainDb = 2f,
            limiterCeilingDb = -1f,
            reverbMix = 0.08f, reverbRoomSize = 0.3f, reverbDecaySeconds = 1.2f,
        )
        "guitar" -> EffectSettings(
            templateId = id,
            denoiseStrength = 1f,
            eq80GainDb = -1f, eq250GainDb = 1.5f, eq4000GainDb = -1f, eq12000GainDb = 1f,
            compressorThresholdDb = -16f, compressorRatio = 2f,
            compressorAttackMs = 35f, compressorReleaseMs = 190f, compressorMakeupGainDb = 1f,
            limiterCeilingDb = -1f,
            reverbMix = 0.15f, reverbRoomSize = 0.55f, reverbDecaySeconds = 1.8f,
        )
        "manual" -> EffectSettings()
        else -> null
    }

    /**
     * All values are kept; only templateId changes, so label() then looks for a saved preset with
     * id "custom".
     */
    public fun edited(settings: EffectSettings): EffectSettings = settings.copy(templateId = "custom")

    /**
     * A "manual" template shows the no-preset label only when every field equals the defaults;
     * other ids take the first saved preset with a matching id, falling back to the
     * custom-settings label when none matches.
     */
    public fun label(settings: EffectSettings, presets: List<EffectPreset>): String = when (settings.templateId) {
        "voice" -> "Чистый вокал"
        "guitar" -> "Тёплая гитара"
        "manual" -> if (settings == EffectSettings()) {
            "Без пресета"
        } else {
            "Свои настройки"
        }
        else -> presets.firstOrNull { it.id == settings.templateId }?.name ?: "Свои настройки"
    }
}
