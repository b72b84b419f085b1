package ru.prirorio.voice

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.prirorio.voice.analytics.UsageReporter
import ru.prirorio.voice.diagnostics.Collector
import ru.prirorio.voice.diagnostics.DiagnosticReporter

/** The settings panel's jobs, from MainActivity's tool rail. */
@RunWith(AppTestRunner::class)
class SettingsPanelTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private lateinit var activity: MainActivity

    private fun openSettings() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Моя запись").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Моя запись").performClick()
        compose.onNodeWithText("Настройки").performClick()
    }

    /** The panel scrolls: a control is brought into view before it is tapped. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun languageIsSavedAndTheRecreatedScreenSpeaksIt() {
        openSettings()
        compose.onNodeWithText("Язык").assertExists()
        tap("Английский")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Language").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Volume").assertExists()
        assertEquals(AppLanguage.ENGLISH, AppSettings(app).language)
    }

    @Test
    fun showsTheVersionAndOpensTheLink() {
        openSettings()
        compose.onNodeWithText("Версия ${BuildConfig.VERSION_NAME}").assertExists()
        tap("Сайт приложения")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://voice-recorder.example/"), intent.action to intent.data)
    }

    @Test
    fun freesStorageAfterAsking() {
        openSettings()
        tap("Освободить место")
        compose.onNodeWithText("Безопасно освободить место?").assertExists()
        compose.onNodeWithText("Освободить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Освобождено", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun launchReportsReachTheCollectorTheSettingPointsAt() = Collector().use { collector ->
        System.setProperty("voice.reports.origin", collector.origin)
        // The reporters are one per process; this test's start makes its own.
        ReflectionHelpers.setStaticField(DiagnosticReporter::class.java, "singleton", null)
        ReflectionHelpers.setStaticField(UsageReporter::class.java, "singleton", null)
        try {
            openSettings()
            assertTrue(collector.await(20) { it.startsWith("/api/diagnostics/v1/events ") && "\"name\":\"app_launch\"" in it })
            assertTrue(collector.await(20) { it.startsWith("/api/analytics/v1/events ") && "app_open" in it })
        } finally {
            System.clearProperty("voice.reports.origin")
        }
    }
}
