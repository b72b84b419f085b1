package ru.prirorio.voice.pad

/**
 * Commands for creating, analyzing and editing pad tracks.
 */
sealed interface PadCommand {
    data object CreateEmpty : PadCommand
    data class CreateManual(val chord: PadChord, val bpm: Int) : PadCommand
    data class FromClip(val clipId: String) : PadCommand

    /** Создать Pad из аудио-дорожки. */
    data class CreateFromAudioTrack(val sourceTrackId: String) : PadCommand

    /**
     * Only the guitar track id is required; bpm defaults to 120, and a null hint or null target
     * pad track leaves that choice open.
     */
    data class Analyze(
        val guitarTrackId: String,
        val bpm: Int = 120,
        val startingChordHint: PadChord? = null,
        val targetPadTrackId: String? = null,
    ) : PadCommand
    /**
     * Carries no id, so it targets whatever analysis is running rather than a specific one.
     */
    data object CancelAnalysis : PadCommand

    data class AddChord(
        val trackId: String,
        val chord: PadChord,
        val durationMillis: Long,
    ) : PadCommand
    /**
     * The duration is each chord's, as in AddChord: the chords follow one another from the cursor.
     */
    data class AddSequence(
        val trackId: String,
        val chords: List<PadChord>,
        val durationMillis: Long,
    ) : PadCommand
    data class ChangeChord(val clipId: String, val chord: PadChord) : PadCommand
    data class ChangeSettings(val trackId: String, val settings: PadSettings) : PadCommand
}
