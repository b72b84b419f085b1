package ru.prirorio.voice.playback

/** Поколение сборки превью: invalidate() делает ранее начатые сборки устаревшими. */
class PreviewBuildGate {
    private var generation: Long = 0

    fun begin(): Long {
        generation += 1
        return generation
    }

    /**
     * Only the most recent begin is accepted; invalidate or a later begin makes it stale.
     */
    fun accepts(candidate: Long): Boolean = candidate == generation

    fun invalidate() {
        generation += 1
    }
}
