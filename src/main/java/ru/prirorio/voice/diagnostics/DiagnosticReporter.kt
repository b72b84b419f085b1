/*
 * Process-wide entry point that turns app events into queued diagnostic samples and sends them on
 * one daemon background thread. report checks the user setting, passes the sample to
 * DiagnosticDispatcher and asks for a flush. The scheduled flag lets at most one flush task be
 * pending at a time. A flush calls flushOnce up to three times, then reschedules itself if samples
 * remain: after 2 seconds while sending works, or with a doubling backoff capped at 15 minutes
 * while it fails. A crash is saved to preferences by the uncaught-exception handler and reported
 * as APP_CRASH on the next launch.
 */
package ru.prirorio.voice.diagnostics

import android.content.Context
import android.os.Build
import java.util.UUID
import ru.prirorio.voice.AppSettings
import ru.prirorio.voice.BuildConfig
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class DiagnosticReporter private constructor(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("magic_voice_diagnostics", Context.MODE_PRIVATE)
    private val settings = AppSettings(context)
    private val sender = HttpDiagnosticSender(HttpDiagnosticSender.origin("https://diagnostics.example") + "/api/diagnostics/v1/events")
    /**
     * The session is a fresh UUID with its dashes removed, which gives the 32 hex characters the
     * payload requires, and it is new in every process. The version keeps only the text before the
     * first '-', so "2.4.1-debug" becomes "2.4.1".
     */
    private val dispatcher = DiagnosticDispatcher(UUID.randomUUID().toString().replace("-", ""), BuildConfig.VERSION_NAME.substringBefore('-'), Build.VERSION.SDK_INT, sender::send)
    /**
     * Read and changed only inside tasks on the single executor thread.
     */
    private var retryDelayMillis = 30_000L
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable, "magic-voice-diagnostics").apply { isDaemon = true } }
    private val scheduled = AtomicBoolean(false)
    private val crashHandlerInstalled = AtomicBoolean(false)
    /**
     * Written by setCrashContext from any thread and read by the crash handler. Volatile makes the
     * latest stage visible there.
     */
    @Volatile private var crashContextStage = 0

    fun report(event: DiagnosticEvent, code: Int? = null, count: Int? = null, elapsedMs: Long? = null, percent: Int? = null, stage: Int? = null, cause: Int? = null, codecRole: Int? = null, codecVendor: Int? = null, codecMime: Int? = null, nativeCode: Int? = null, transient: Int? = null, cacheHit: Int? = null, audioMiB: Int? = null, videoLayers: Int? = null, videoClips: Int? = null, activeVideos: Int? = null, outputWidth: Int? = null, outputHeight: Int? = null, outputFps: Int? = null, outputKbps: Int? = null, availMemMiB: Int? = null, avcInputs: Int? = null, hevcInputs: Int? = null, maxInputWidth: Int? = null, maxInputHeight: Int? = null, sourceProbeFailures: Int? = null) {
        // While diagnostics are disabled, nothing is queued at all.
        if (!settings.diagnosticsEnabled) return
        try {
            dispatcher.enqueue(event, code, count, elapsedMs, percent, stage, cause, codecRole, codecVendor, codecMime, nativeCode, transient, cacheHit, audioMiB, videoLayers, videoClips, activeVideos, outputWidth, outputHeight, outputFps, outputKbps, availMemMiB, avcInputs, hevcInputs, maxInputWidth, maxInputHeight, sourceProbeFailures)
            // The 2-second delay lets a burst of events share one flush. If a flush is already
            // pending, this call does nothing.
            schedule(2_000L)
        } catch (_: Exception) {
            // Диагностика никогда не должна повлиять на пользовательский путь.
        }
    }

    /**
     * This does nothing if a task is already scheduled, even one with a longer delay.
     */
    fun flushSoon() = schedule(0L)

    /**
     * Clamps the stage into 0..99, so 150 becomes 99 and -1 becomes 0.
     */
    fun setCrashContext(stage: Int) { crashContextStage = stage.coerceIn(0, 99) }

    fun reportLaunchAndInstallCrashHandler() {
        // -1 means no crash is pending. Stored codes are never negative because the handler
        // applies abs.
        val pending = preferences.getInt("pending-crash", -1)
        if (pending >= 0) {
            val cause = preferences.getInt("pending-crash-cause", 9)
            val stage = preferences.getInt("pending-crash-stage", 0)
            // The keys are removed before reporting, so a saved crash is reported at most once,
            // even if report then drops it because diagnostics are disabled.
            preferences.edit().remove("pending-crash").remove("pending-crash-cause").remove("pending-crash-stage").apply()
            report(DiagnosticEvent.APP_CRASH, code = pending, stage = stage, cause = cause)
        }
        report(DiagnosticEvent.APP_LAUNCH)
        // A repeated call still reports the launch but does not install the handler again, so the
        // handler never wraps itself.
        if (!crashHandlerInstalled.compareAndSet(false, true)) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            try {
                // Отпечаток падения: класс исключения и класс верхнего кадра стека.
                val fingerprint = exception.javaClass.name.hashCode() * 31 + (exception.stackTrace.firstOrNull()?.className?.hashCode() ?: 0)
                // fingerprint % 999_999 lies in -999998..999998, and abs maps it to 0..999998.
                // commit writes synchronously because the process is about to end.
                preferences.edit().putInt("pending-crash", kotlin.math.abs(fingerprint % 999_999))
                    .putInt("pending-crash-cause", DiagnosticFailure.classify(exception).cause)
                    .putInt("pending-crash-stage", crashContextStage).commit()
            } catch (_: Exception) {
                // Под системным обработчиком не сыпем новым исключением и не задерживаем штатное завершение.
            } finally {
                // finally passes the exception on to the previous handler even if saving fails, so
                // normal crash handling still runs.
                previous?.uncaughtException(thread, exception)
            }
        }
    }

    private fun schedule(delayMillis: Long) {
        // Only the caller that flips the flag from false to true schedules a task.
        if (!scheduled.compareAndSet(false, true)) return
        executor.schedule({
            // The flag is cleared first, so events reported during this flush can schedule the
            // next run.
            scheduled.set(false)
            if (!settings.diagnosticsEnabled) return@schedule
            var stillOnline = true
            // flushOnce returning false stops the remaining attempts in this run.
            repeat(3) { _ ->
                if (dispatcher.pendingCount != 0 && stillOnline) stillOnline = dispatcher.flushOnce()
            }
            if (stillOnline) retryDelayMillis = 30_000L
            if (dispatcher.pendingCount > 0) {
                // Пока отправка не удаётся, задержка повтора удваивается, но не более 15 минут.
                val nextDelay = if (stillOnline) 2_000L else retryDelayMillis
                if (!stillOnline) retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(900_000L)
                // Scheduling succeeds here because the flag was cleared at the start of the task,
                // unless report already scheduled a run in the meantime.
                schedule(nextDelay)
            }
        }, delayMillis, TimeUnit.MILLISECONDS)
    }
    companion object {
        @Volatile private var singleton: DiagnosticReporter? = null
        /**
         * Double-checked locking on the volatile field creates one instance, which stores only the
         * application context.
         */
        fun get(context: Context): DiagnosticReporter = singleton ?: synchronized(this) { singleton ?: DiagnosticReporter(context.applicationContext).also { singleton = it } }
    }
}
