/*
 * Declares two loudness profiles, SOCIAL and PRESERVE, with no extra data.
 */
package ru.prirorio.voice.export

enum class LoudnessProfile {
    SOCIAL,

    PRESERVE,
}
