package ru.prirorio.voice.export

// Audio fills 0..40 %, video 40..95 %, then publishing and saving
object FinalExportProgress {
    fun audio(stagePercent: Int): Int = stagePercent.coerceIn(0, 100) * 40 / 100

    /**
     * Half-way through video, 50 percent, maps to 40 + 27 = 67 overall.
     */
    fun video(stagePercent: Int): Int = 40 + stagePercent.coerceIn(0, 100) * 55 / 100

    fun publishing(): Int = 99

    fun saved(): Int = 100
}
