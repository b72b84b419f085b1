/*
 * Checks that the audio input in use matches the expected id. Before the first match, a mismatch
 * is tolerated during a settle window. Once a match has been seen, any later mismatch throws.
 */
package ru.prirorio.voice.capture

internal class RecordingRouteGuard(
    private val expectedId: Int,
    private val settleTimeoutMillis: Long = 500L
) {
    private var confirmed = false

    fun verify(actualId: Int?, elapsedMillis: Long): Boolean {
        if (actualId == expectedId) {
            confirmed = true
            return true
        }
        // Null counts as a mismatch. With the default 500 ms, an unconfirmed mismatch at 300 ms
        // returns false and at 500 ms throws; after confirmation a mismatch throws at any elapsed
        // time.
        if (confirmed || elapsedMillis >= settleTimeoutMillis) {
            val message = if (confirmed) {
                "Аудиовход изменился. Запись остановлена; выберите микрофон и начните новый дубль."
            } else {
                "Android не подключил выбранный микрофон. Проверьте аудиовход и повторите запись."
            }
            throw IllegalStateException(message)
        }
        return false
    }
}
