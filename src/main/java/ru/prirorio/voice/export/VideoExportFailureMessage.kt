/*
 * Maps a video export error code to a Russian user-facing message, and every branch, including the
 * fallback, tells the user that the source recordings were not changed.
 */
package ru.prirorio.voice.export

object VideoExportFailureMessage {
    /**
     * Any code not listed gets a generic message that shows no code.
     */
    fun forErrorCode(errorCode: Int): String = when (errorCode) {
        4001 -> "Телефон не смог запустить кодировщик MP4 (4001). Если диагностика включена, технические подробности будут отправлены. Исходные записи не изменены."
        3001 -> "Не удалось запустить обработку видео (3001). Исходные записи не изменены."
        3002 -> "Ошибка чтения видеокадров (3002). Исходные записи не изменены."
        3003 -> "Формат одного из видео не поддерживается этим телефоном (3003). Исходные записи не изменены."
        else -> "Не удалось собрать MP4. Исходные записи не изменены."
    }
}
