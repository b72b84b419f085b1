/*
 * Drives MainActivity under Robolectric through a Compose rule, one settings job per test. Every
 * test starts with openSettings, which launches the activity, waits for the tool rail and opens
 * the settings panel. Tests that check persistence call restart, which closes the scenario, clears
 * both reporter singletons by reflection and opens the panel again. Tests about reports run inside
 * reporting, which starts a Collector process, sets the voice.reports.origin property to it and
 * clears the property afterwards. Results are read from AppSettings, started intents, window flags
 * or rendered pixels.
 */
package ru.prirorio.voice

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.robolectric.annotation.GraphicsMode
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
    /**
     * The empty rule launches nothing itself; the activity comes from ActivityScenario, and the
     * rule's finders search whatever content that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Set inside the onActivity callback, so reading it before openSettings throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    /**
     * Null until openSettings runs; restart dereferences it with !!, so restart is only valid
     * after openSettings.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun openSettings() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Polls until at least one node carries the tool rail label, and throws if none appears
        // within 20 000 ms.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Моя запись").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Моя запись").performClick()
        compose.onNodeWithText("Настройки").performClick()
    }

    /** The panel scrolls: a control is brought into view before it is tapped. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Ends the app and starts it again at its settings, the reports' singletons with it. */
    private fun restart() {
        // The old activity is closed before the singletons are cleared, so the next launch builds
        // new reporter instances instead of reusing those from the closed run.
        scenario!!.close()
        ReflectionHelpers.setStaticField(DiagnosticReporter::class.java, "singleton", null)
        ReflectionHelpers.setStaticField(UsageReporter::class.java, "singleton", null)
        openSettings()
    }

    /**
     * Reads the switch's ToggleableState semantics; config[...] throws if the node found by that
     * description has no such property.
     */
    private fun checked(label: String) = compose.onNodeWithContentDescription(label).performScrollTo().fetchSemanticsNode()
        .config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /** Runs [test] with the reports pointed at a fresh collector, from a fresh start. */
    private fun reporting(test: (Collector) -> Unit) = Collector().use { collector ->
        System.setProperty("voice.reports.origin", collector.origin)
        // Cleared after the property is set, so any reporters created by the test's launch are new
        // instances made while the property points at this collector.
        ReflectionHelpers.setStaticField(DiagnosticReporter::class.java, "singleton", null)
        ReflectionHelpers.setStaticField(UsageReporter::class.java, "singleton", null)
        // The finally block clears the property even when an assertion fails; use then destroys
        // the collector process.
        try { test(collector) } finally { System.clearProperty("voice.reports.origin") }
    }

    /**
     * Counts printed posts whose text contains the event's JSON name, so a post carrying two such
     * events counts once.
     */
    private fun Collector.count(event: String) = lines.count { "\"name\":\"$event\"" in it }

    @Test
    fun languageIsSavedAndTheRecreatedScreenSpeaksIt() {
        openSettings()
        compose.onNodeWithText("Язык").assertExists()
        tap("Английский")
        // Switching the language recreates the screen, so the test waits up to 10 s for the
        // English label to appear.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Language").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Volume").assertExists()
        // A fresh AppSettings over the application context shows the choice was stored, not just
        // shown.
        assertEquals(AppLanguage.ENGLISH, AppSettings(app).language)
    }

    @Test
    fun showsTheVersionAndOpensTheLink() {
        openSettings()
        compose.onNodeWithText("Версия ${BuildConfig.VERSION_NAME}").assertExists()
        tap("Сайт приложения")
        // Takes the intent the activity started; if none was started it is null and the next line
        // fails.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://voice-recorder.example/"), intent.action to intent.data)
    }

    @Test
    fun freesStorageAfterAsking() {
        openSettings()
        tap("Освободить место")
        compose.onNodeWithText("Безопасно освободить место?").assertExists()
        // The exact-text match hits the dialog's button only, not the "Освободить место" row.
        compose.onNodeWithText("Освободить").performClick()
        // substring = true because the result message has more text after "Освобождено".
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Освобождено", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun launchReportsReachTheCollectorTheSettingPointsAt() = reporting { collector ->
        openSettings()
        // Each reporter posts to its own path; each await polls for up to 20 s.
        assertTrue(collector.await(20) { it.startsWith("/api/diagnostics/v1/events ") && "\"name\":\"app_launch\"" in it })
        assertTrue(collector.await(20) { it.startsWith("/api/analytics/v1/events ") && "\"name\":\"app_open\"" in it })
    }

    @Test
    fun diagnosticsOffQueueAndSendNothingAfterARestartToo() = reporting { collector ->
        openSettings()
        // Waits for exactly one launch event before the switch is tapped, which fixes the baseline
        // that the later count compares against.
        assertTrue(collector.await(20) { collector.count("app_launch") == 1 })
        compose.onNodeWithContentDescription("Автоматическая диагностика").performScrollTo().performClick()
        restart()
        // A second app_open shows that the restarted app has reported, so the unchanged app_launch
        // count below means something.
        assertTrue(collector.await(20) { collector.count("app_open") == 2 })
        assertEquals(1, collector.count("app_launch"))
        assertFalse(checked("Автоматическая диагностика"))
    }

    @Test
    fun usageStatsOffRecordAndSendNothingAfterARestartToo() = reporting { collector ->
        openSettings()
        assertTrue(collector.await(20) { collector.count("app_open") == 1 })
        compose.onNodeWithContentDescription("Статистика использования").performScrollTo().performClick()
        restart()
        // The mirror of the diagnostics test: the second app_launch proves the restart reported
        // before app_open is checked.
        assertTrue(collector.await(20) { collector.count("app_launch") == 2 })
        assertEquals(1, collector.count("app_open"))
        assertFalse(checked("Статистика использования"))
    }

    @Test
    fun keepsTheScreenOnWhileAskedAfterARestartToo() {
        openSettings()
        // Infix and binds tighter than !=, so this tests (flags and FLAG_KEEP_SCREEN_ON) != 0.
        fun flagged() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertFalse(flagged())
        compose.onNodeWithContentDescription("Не выключать экран").performScrollTo().performClick()
        // Lets the toggle's recomposition and the resulting window flag change settle before the
        // flag is read.
        compose.waitForIdle()
        assertTrue(flagged())
        restart()
        // The flag is set on the new activity created by restart, so the choice survived it.
        assertTrue(flagged())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theThemeModePicksTheColoursAfterARestartToo() {
        openSettings()
        // Draws the whole decor view into an ARGB_8888 bitmap; NATIVE graphics mode is what makes
        // these pixels real.
        fun screen() = activity.window.decorView.let { screen ->
            Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
        }
        // A pixel near the top-left corner stands for the screen background.
        fun background() = screen().getPixel(2, 2)
        // Before any choice the background is exactly this dark colour.
        assertEquals(0xFF11131A.toInt(), background())
        tap("Светлая")
        compose.waitForIdle()
        // Luminance above 0.9 means a near-white background.
        assertTrue(Color.luminance(background()) > 0.9f)
        // A panel label stands out from the panel: its ink against the panel's colour around it.
        val label = compose.onNodeWithText("Язык").performScrollTo().fetchSemanticsNode().boundsInWindow
        // Luminance of every pixel inside the label's window bounds, covering both the ink and the
        // panel around it.
        val shades = screen().let { picture ->
            (label.left.toInt() until label.right.toInt()).flatMap { x -> (label.top.toInt() until label.bottom.toInt()).map { y -> Color.luminance(picture.getPixel(x, y)) } }
        }
        // The WCAG contrast ratio (Lmax + 0.05) / (Lmin + 0.05) > 4.5, multiplied out to avoid
        // dividing. For example, white on black gives 1.05 > 4.5 × 0.05 = 0.225.
        assertTrue(shades.max() + 0.05f > 4.5f * (shades.min() + 0.05f))
        restart()
        assertTrue(Color.luminance(background()) > 0.9f)
    }

    @Test
    fun feedbackGoesToTheShareChooserWithTheVersion() {
        openSettings()
        compose.onNodeWithText("Отзыв").performScrollTo().performTextInput("Нет метронома в наушниках")
        tap("Отправить отзыв")
        // The chooser is read from the application's shadow rather than the activity's.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        // The expected text is the typed feedback, a blank line, then the app name and version.
        assertEquals("Нет метронома в наушниках\n\nMagic Voice ${BuildConfig.VERSION_NAME}", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
