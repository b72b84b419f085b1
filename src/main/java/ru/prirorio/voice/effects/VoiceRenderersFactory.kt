/*
 * Supplies ExoPlayer renderers whose audio sink runs the given VoiceAudioProcessor on decoded PCM.
 */
package ru.prirorio.voice.effects

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Рендереры ExoPlayer со своим [VoiceAudioProcessor] в цепочке аудиопроцессоров DefaultAudioSink,
 * где доступен PCM.
 */
class VoiceRenderersFactory(context: Context, private val processor: VoiceAudioProcessor) :
    DefaultRenderersFactory(context) {

    /**
     * The float-output and playback-parameter flags are ignored. The sink is built with this
     * single processor as its whole processor chain.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioOutputPlaybackParameters: Boolean,
    ): AudioSink {
        return DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf(processor))
            .build()
    }
}
