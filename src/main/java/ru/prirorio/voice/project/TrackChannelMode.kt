package ru.prirorio.voice.project

/**
 * How an audio clip's stereo channels are mapped onto the output.
 *
 * [leftFromRight] and [rightFromRight] give the share of the right source channel in the left and
 * right output channel; the rest comes from the left source channel.
 */
enum class TrackChannelMode(
    val label: String,
    val leftFromRight: Float,
    val rightFromRight: Float
) {
    /**
     * STEREO keeps each side: left output takes none of the right source, right output takes all
     * of it.
     */
    STEREO("Стерео", leftFromRight = 0f, rightFromRight = 1f),
    /**
     * MONO gives both outputs an even half of each source channel.
     */
    MONO("Моно", leftFromRight = 0.5f, rightFromRight = 0.5f),
    LEFT("Только левый", leftFromRight = 0f, rightFromRight = 0f),
    RIGHT("Только правый", leftFromRight = 1f, rightFromRight = 1f)
}
