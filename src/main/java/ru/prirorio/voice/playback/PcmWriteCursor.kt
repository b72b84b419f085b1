/*
 * Keeps the write position in an interleaved sample buffer, advanced by the counts the audio
 * device reports.
 */
package ru.prirorio.voice.playback

/** Отслеживает, сколько сэмплов буфера уже принято аудиоустройством. */
class PcmWriteCursor(
    val samples: ShortArray,
    private val channels: Int,
) {
    var offset: Int = 0
        private set
    val remaining: Int
        get() = samples.size - offset
    val finished: Boolean
        get() = remaining == 0

    init {
        require(channels > 0 && samples.size % channels == 0)
    }

    /**
     * written counts samples and must be whole frames; a negative value is treated as a device
     * error code and throws.
     */
    fun accept(written: Int) {
        if (written < 0) error("Аудиоустройство недоступно (код $written)")
        if (written > remaining || written % channels != 0) {
            error("Некорректный ответ аудиоустройства")
        }
        offset += written
    }
}
