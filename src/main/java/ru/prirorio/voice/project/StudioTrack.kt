package ru.prirorio.voice.project

import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.pad.PadSettings

data class StudioTrack(
    val id: String,
    val name: String,
    val kind: TrackKind,
    /** Громкость дорожки в линейном масштабе (1.0 = 100%). Может превышать 1 для усиления. */
    val gain: Float = 1f,
    val effects: EffectSettings = EffectSettings(),
    val order: Int,
    /** Результаты рендера дорожки, не более одного на sourceId. */
    val audioRenders: List<TrackAudioRender> = emptyList(),
    val muted: Boolean = false,
    val solo: Boolean = false,
    val effectsEnabled: Boolean = true,
    /** Цвет дорожки в ARGB. */
    val colorArgb: Int = TrackColorPalette.colorForIndex(order),
    /** Режим каналов дорожки. */
    val channelMode: TrackChannelMode = TrackChannelMode.STEREO,
    /**
     * Настройки Pad-трека. null — обычный трек. Если задан, kind обязан быть AUDIO, а audioRenders —
     * пустым.
     */
    val pad: PadSettings? = null,
) {
    /**
     * Construction fails with IllegalArgumentException when any rule below is broken.
     */
    init {
        // Blank means empty or whitespace-only, so "  " is rejected.
        require(id.isNotBlank() && name.isNotBlank())
        // Zero silences the track; the bounds are inclusive, so exactly 4.0 passes.
        require(gain in 0.0f..MAX_TRACK_GAIN)
        // Order also picks the default color, so it must not be negative.
        require(order >= 0)
        // Two renders with the same sourceId fail construction even if other fields differ.
        require(audioRenders.distinctBy { it.sourceId }.size == audioRenders.size)
        if (pad != null) {
            // Checked after the other rules, so a pad track must satisfy them too.
            require(kind == TrackKind.AUDIO && audioRenders.isEmpty()) {
                "Pad принимает только синтезированные AUDIO клипы без файлов шумоподавления"
            }
        }
    }

    companion object {
        /**
         * Linear factor, so 4.0 is four times the input amplitude.
         */
        const val MAX_TRACK_GAIN = 4.0f
        const val DEFAULT_RECORDING_GAIN = 1.6f // ~+4 дБ
    }
}
