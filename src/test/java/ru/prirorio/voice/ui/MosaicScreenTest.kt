/*
 * Drives the video layout editor through one long scenario on a project with four empty video
 * tracks, "Кадр 1" to "Кадр 4". The scenario builds a layout, drags and reorders an overlay, pans
 * and recentres a picture, splits a window and assigns a track to it, undoes, moves a split line,
 * and saves, applies and deletes a preset. Every step is checked against the project's mosaic as
 * reloaded from disk. Canvas gestures go to the node tagged "mosaic-canvas-gestures", and
 * percentOffset positions are fractions of that node's size. The presets live in their own
 * properties file, apart from the project.
 */
package ru.prirorio.voice.ui

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.prirorio.voice.AppTestRunner
import ru.prirorio.voice.MainActivity
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.MosaicEditor
import ru.prirorio.voice.project.MosaicPresetRepository
import ru.prirorio.voice.project.MosaicPreset
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTrack
import ru.prirorio.voice.project.TrackKind
import ru.prirorio.voice.project.VideoMosaic

/**
 * The video layout editor on the project "Макеты": four empty video tracks "Кадр 1" … "Кадр 4".
 * The screen keeps Robolectric's default width: at 400 dp a focused dialog text field never lets
 * Compose idle (ProcessingPanel's preset dialog does the same).
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h1400dp")
class MosaicScreenTest {
    private val files get() = ApplicationProvider.getApplicationContext<Context>().filesDir
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Track ids t1 to t4 get order 1 to 4. The project has no sources and no clips.
        override fun before() = FileProjectRepository(File(files, "projects")).save(
            StudioProject("p", "Макеты", 1L, sources = emptyList(), clips = emptyList(), tracks = (1..4).map { StudioTrack("t$it", "Кадр $it", TrackKind.VIDEO, order = it) }),
        )
    }).around(app)

    /**
     * Null means no layout is set, which is what "Свободное расположение" leaves behind.
     */
    private fun mosaic(): VideoMosaic? = FileProjectRepository(File(files, "projects")).loadAll().single().mosaic
    private fun presets() = MosaicPresetRepository(File(files, "mosaic-presets.properties")).presets
    /**
     * Waits for idle after the click, so the next read of the disk sees the change.
     */
    private fun press(text: String) = app.onNodeWithText(text).performClick().also { app.waitForIdle() }
    private fun canvas(gesture: TouchInjectionScope.() -> Unit) =
        app.onNodeWithTag("mosaic-canvas-gestures").performTouchInput(gesture).also { app.waitForIdle() }

    @Test
    fun layoutIsBuiltSplitAssignedUndoneAndKeptAsAPreset() {
        app.waitUntil(20_000) { app.onAllNodesWithText("Макеты").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Макеты").performClick()
        app.onNodeWithContentDescription("Создать макет").performClick()
        app.onNodeWithTag("mosaic-layout-FOUR_SHAPES").performClick()
        app.waitForIdle()
        // The chosen layout is saved as the editor's FOUR_SHAPES preset, with the four tracks
        // assigned in order.
        assertEquals(MosaicEditor.preset(MosaicPreset.FOUR_SHAPES, listOf("t1", "t2", "t3", "t4")), mosaic())
        // The circle (front overlay, centred at 0.25, 0.25) is moved by a drag, then sent back one step.
        canvas { swipe(percentOffset(0.25f, 0.25f), percentOffset(0.6f, 0.25f), 300) }
        assertTrue(mosaic()!!.overlays[0].centerX > 0.45f)
        press("Ниже")
        // The overlays list runs front first. After "Ниже", t1 drops from index 0 to index 1.
        assertEquals(listOf("t2", "t1", "t3"), mosaic()!!.overlays.map { it.trackId })
        // The background's picture is dragged, then centred again.
        canvas { swipe(percentOffset(0.5f, 0.55f), percentOffset(0.9f, 0.55f), 300) }
        // This drag starts outside the overlays and moves the background's picture to the right,
        // not the window.
        assertTrue(mosaic()!!.root.content.offsetX > 0.1f)
        press("В центр")
        assertEquals(0f, mosaic()!!.root.content.offsetX)
        // A double tap splits the background into top and bottom; a long press gives the new bottom "Кадр 4".
        canvas { doubleClick(percentOffset(0.6f, 0.55f)) }
        val split = mosaic()!!.root.split!!
        // Angle 0 gives a top and bottom split. The top half keeps t4, the background's track.
        assertEquals(0f to "t4", split.angleDegrees to split.first.trackId)
        // The canvas reads a press held for the long-press timeout as a long press, also when the
        // finger trembles below the touch slop.
        canvas { down(percentOffset(0.6f, 0.95f)); repeat(10) { advanceEventTime(100); moveBy(Offset(if (it % 2 == 0) 1f else -1f, 0f)) }; up() }
        // The track is chosen in the dialog, so the lane names shown on the page do not match.
        app.onNode(hasText("Кадр 4") and hasAnyAncestor(isDialog())).performClick()
        // t4 now appears only in the bottom half. Picking a track the top already shows moves it
        // rather than copying it.
        assertEquals(null to "t4", mosaic()!!.root.split!!.let { it.first.trackId to it.second.trackId })
        app.onNodeWithContentDescription("Отменить изменение макета").performClick()
        assertEquals("t4", mosaic()!!.root.split!!.first.trackId)
        // The slider moves the selected window's split line.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        app.waitForIdle()
        assertEquals(0.3f, mosaic()!!.root.split!!.position, 0.001f)
        // The layout is captured before the preset is saved, to compare against later.
        val layout = mosaic()!!
        press("Сохранить как пресет")
        app.onNode(hasSetTextAction()).performTextReplacement("Мой")
        press("Сохранить")
        // The preset keeps the layout's shapes with every track assignment cleared.
        assertEquals(MosaicEditor.clearAssignments(layout), presets().single().mosaic)
        press("Свободное расположение")
        assertNull(mosaic())
        app.onNodeWithContentDescription("Выбрать макет").performClick()
        press("Мой")
        // Applying the preset fills its windows again with t1 to t4 in order.
        assertEquals(MosaicEditor.assignInOrder(layout, listOf("t1", "t2", "t3", "t4")), mosaic())
        app.onNodeWithContentDescription("Выбрать макет").performClick()
        // "Удалить" in the chooser removes the preset from its file.
        press("Удалить")
        assertTrue(presets().isEmpty())
    }
}
