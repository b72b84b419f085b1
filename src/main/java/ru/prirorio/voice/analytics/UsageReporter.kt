/*
 * Application-wide entry point that records usage events while the usage-stats setting is on and
 * uploads them in the background. record and snapshot hand data to a UsageDispatcher and request a
 * flush. schedule keeps at most one pending flush task on a single daemon thread, and each run
 * sends up to three batches. After a rejected batch the next run waits a retry delay that starts
 * at 30 seconds, doubles up to 15 minutes and resets once a send is accepted.
 */
package ru.prirorio.voice.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import ru.prirorio.voice.AppSettings
import ru.prirorio.voice.BuildConfig
import ru.prirorio.voice.diagnostics.HttpDiagnosticSender
import ru.prirorio.voice.project.StudioProject

internal class UsageReporter private constructor(context: Context) {

    private val preferences: SharedPreferences = context.applicationContext

        .getSharedPreferences("magic_voice_usage", Context.MODE_PRIVATE)

    /**
     * A stored install ID is reused only if it is 32 lowercase hex characters; otherwise a UUID
     * with hyphens removed, also 32 hex characters, is generated and saved.
     */
    private val install = (preferences.getString("install", null)

        ?.takeIf { Regex("[0-9a-f]{32}").matches(it) }

        ?: UUID.randomUUID().toString().replace("-", "").also {

            preferences.edit().putString("install", it).apply()

        })

    private val sender = HttpDiagnosticSender(HttpDiagnosticSender.origin("https://usage.example") + "/api/analytics/v1/events")

    /**
     * Each reporter gets a fresh session ID, and the version is cut at the first hyphen, e.g.
     * "2.3.1-beta" is sent as "2.3.1".
     */
    private val dispatcher = UsageDispatcher(

        install = install,

        session = UUID.randomUUID().toString().replace("-", ""),

        appVersion = BuildConfig.VERSION_NAME.substringBefore('-'),

        sdk = Build.VERSION.SDK_INT,

        sender = sender::send,

    )

    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->

        Thread(runnable, "magic-voice-usage").apply { isDaemon = true }

    }

    /**
     * True while a flush task is pending; schedule's compareAndSet turns further requests into
     * no-ops until the task starts.
     */
    private val scheduled = AtomicBoolean(false)

    private val settings = AppSettings(context)

    /**
     * Read and written only inside the scheduled task, which runs on the single executor thread.
     */
    private var retryDelayMillis = MIN_RETRY_MS

    fun record(

        name: UsageName,

        project: String? = null,

        code: Int? = null,

        count: Int? = null,

        elapsedMs: Long? = null,

    ) {

        // While disabled, events are dropped rather than queued.
        if (!settings.usageStatsEnabled) return
        try {

            dispatcher.enqueue(name, project, code, count, elapsedMs)

            schedule(FLUSH_DELAY_MS)

        } catch (e: Exception) {

        }

    }

    fun snapshot(project: StudioProject) {

        if (!settings.usageStatsEnabled) return

        try {

            dispatcher.snapshot(UsageSnapshot.from(project))

            schedule(FLUSH_DELAY_MS)

        } catch (e: Exception) {

        }

    }

    fun flushSoon() = schedule(0L)

    private fun schedule(delayMillis: Long) {

        // E.g. several record calls within two seconds all share one flush.
        if (!scheduled.compareAndSet(false, true)) return

        executor.schedule({

            // Cleared before sending so records made during the run, and the reschedule at the
            // end, can queue a new task.
            scheduled.set(false)

            if (!settings.usageStatsEnabled) return@schedule

            var accepted = true

            repeat(MAX_BATCHES_PER_SCHEDULE) {

                // repeat cannot break, so after an empty queue or a rejection the remaining
                // iterations do nothing.
                if (dispatcher.pendingCount == 0 || !accepted) return@repeat

                accepted = dispatcher.flushOnce()

            }

            if (accepted) retryDelayMillis = MIN_RETRY_MS

            if (dispatcher.pendingCount > 0) {

                // On failure wait the current delay, then double it up to MAX_RETRY_MS.
                schedule(

                    if (accepted) FLUSH_DELAY_MS else retryDelayMillis.also {

                        // Successive failures therefore wait 30 s, 60 s, 120 s and so on, until
                        // each wait is 15 minutes.
                        retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(MAX_RETRY_MS)

                    }

                )

            }

        }, delayMillis, TimeUnit.MILLISECONDS)

    }

    companion object {

        private const val FLUSH_DELAY_MS = 2_000L

        private const val MIN_RETRY_MS = 30_000L

        private const val MAX_RETRY_MS = 15 * 60_000L

        private const val MAX_BATCHES_PER_SCHEDULE = 3

        @Volatile private var singleton: UsageReporter? = null

        /**
         * Double-checked locking on the volatile field creates one instance, built from the
         * application context.
         */
        fun get(context: Context): UsageReporter =

            singleton ?: synchronized(this) {

                singleton ?: UsageReporter(context.applicationContext).also { singleton = it }

            }

    }

}
