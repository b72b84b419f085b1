package ru.prirorio.voice

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host would: Robolectric builds MainActivity and takes it to resumed. Once
 * the projects have loaded, it saves a picture of the first screen to target/first-screen.png and
 * prints the texts on it. Not a test; README names the command that runs it.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // Waits up to 20 s for the loading text to go. The picture is taken only once the projects
        // are on screen.
        app.waitUntil(20_000) { app.onAllNodesWithText("Загружаем Magic Voice").fetchSemanticsNodes().isEmpty() }
        app.waitForIdle()
        val screen = app.activity.window.decorView
        // The bitmap is the decor view's own size, so the PNG holds the whole window as drawn.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val file = File("target/first-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        // The unmerged tree yields every node's own texts, not only the labels merged into their
        // parents.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
    }
}
