/*
 * Drives the project picker through MainActivity's Compose screen and checks both what the screen
 * shows and what a FileProjectRepository over the app's files/projects folder reads back. Each
 * test waits for the loading text to disappear, acts through the text, content-description and
 * text-field helpers below, then counts nodes carrying a given text. The starting state is a
 * single project named "Моя запись", which rename and trash act on as "the only project". The
 * helpers depend on each other in order: create and trash call loaded before touching the screen.
 */
package ru.prirorio.voice

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.prirorio.voice.project.FileProjectRepository
import ru.prirorio.voice.project.TrackKind

/** The project picker's jobs, done through MainActivity's screen as a user would. */
@RunWith(AppTestRunner::class)
class MainActivityProjectsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 20 s for the loading text to disappear; every test passes through it, directly
     * or through create or trash.
     */
    private fun loaded() = app.waitUntil(20_000) { count("Загружаем Magic Voice") == 0 }
    /**
     * Counting instead of asserting existence lets one helper check both presence (1) and absence
     * (0).
     */
    private fun count(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun click(text: String) = app.onNodeWithText(text).performClick()
    private fun tap(description: String) = app.onNodeWithContentDescription(description).performClick()
    /**
     * Targets the single node with a set-text action, so it needs exactly one text field on
     * screen; clearing first drops any text already in the field.
     */
    private fun type(text: String) = app.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }
    /**
     * A second repository over the same folder reads what the app saved to disk, apart from what
     * the screen shows.
     */
    private fun repository() = FileProjectRepository(File(app.activity.filesDir, "projects"))

    private fun create(name: String) { loaded(); click("Новый проект"); type(name); click("Создать") }
    private fun rename(to: String) { tap("Действия с проектом"); click("Переименовать"); type(to); click("Сохранить") }
    /** The only project, renamed to [name] and moved to the trash. */
    private fun trash(name: String) { loaded(); rename(name); tap("Действия с проектом"); click("Удалить"); click("Удалить") }

    @Test
    fun opensToProjectPicker() {
        loaded()
        // The text doubles as the failure message, so a failing check names the missing label.
        listOf("Проекты", "Новый проект", "Моя запись", "Освободить место").forEach { assertEquals(it, 1, count(it)) }
    }

    @Test
    fun createsTwoProjects() {
        create("Альфа")
        // The studio opens on the new project; its "Проекты" button leads back to the picker.
        tap("Проекты")
        click("Новый проект"); type("Бета"); click("Создать")
        assertEquals(1, count("Бета"))
        // The picker's button is gone, so creating the second project also left the picker.
        assertEquals(0, count("Новый проект"))
        assertEquals(setOf("Моя запись", "Альфа", "Бета"), repository().loadAll().map { it.name }.toSet())
    }

    @Test
    fun opensProject() {
        loaded()
        click("Моя запись")
        // With the picker closed, its "Проекты" title is gone while the opened project's name
        // stays.
        assertEquals(0, count("Проекты"))
        assertEquals(1, count("Моя запись"))
        // A freshly opened project has nothing to undo.
        app.onNodeWithContentDescription("Отменить последнее изменение").assertIsNotEnabled()
    }

    @Test
    fun renamesProject() {
        loaded()
        rename("Бета")
        assertEquals(1, count("Бета"))
        assertEquals(0, count("Моя запись"))
    }

    @Test
    fun deletesProjectToTrash() {
        trash("Бета")
        // Trashing adds a "Корзина" section, and the renamed project appears once, in that
        // section.
        assertEquals(1, count("Корзина"))
        assertEquals(1, count("Бета"))
        assertEquals(listOf("Бета"), repository().loadTrash().map { it.project.name })
        // After the only project is trashed, the repository again holds one project named "Моя
        // запись".
        assertEquals(listOf("Моя запись"), repository().loadAll().map { it.name })
    }

    @Test
    fun restoresProject() {
        trash("Бета")
        tap("Восстановить")
        assertEquals(0, count("Корзина"))
        assertEquals(1, count("Бета"))
        assertEquals(emptyList<Any>(), repository().loadTrash())
    }

    @Test
    fun deletesProjectForever() {
        trash("Бета")
        tap("Удалить окончательно")
        assertEquals(1, count("Удалить окончательно?"))
        click("Удалить")
        assertEquals(0, count("Корзина"))
        assertEquals(0, count("Бета"))
        assertEquals(emptyList<Any>(), repository().loadTrash())
    }

    @Test
    fun freesStorage() {
        loaded()
        click("Освободить место")
        assertEquals(1, count("Безопасно освободить место?"))
        click("Освободить")
        // The result dialog can arrive late, so this waits up to 10 s for its "Хорошо" button.
        app.waitUntil(10_000) { count("Хорошо") == 1 }
        assertEquals(1, app.onAllNodesWithText("Освобождено", substring = true).fetchSemanticsNodes().size)
        click("Хорошо")
        assertEquals(0, count("Хорошо"))
    }

    @Test
    fun showsAndDismissesError() {
        // "Создать" stays disabled for a blank name, so the real error is a name past 80 characters.
        create("Я".repeat(81))
        // A name of 81 characters passes the UI but is refused, and the error dialog's text
        // mentions "Название проекта".
        assertEquals(1, count("Хорошо"))
        assertEquals(1, app.onAllNodesWithText("Название проекта", substring = true).fetchSemanticsNodes().size)
        click("Хорошо")
        assertEquals(0, count("Хорошо"))
        // Dismissing the error leaves the user on the picker.
        assertEquals(1, count("Проекты"))
    }

    @Test
    fun undoesLastEdit() {
        loaded()
        click("Моя запись")
        // No control of the studio shell edits an empty project, so the edit goes through the view model.
        app.runOnUiThread { app.activity.recorderViewModel.createEmptyTrack(TrackKind.AUDIO) }
        // The new audio track shows up under the name "Звук 1".
        assertEquals(1, count("Звук 1"))
        tap("Отменить последнее изменение")
        assertEquals(0, count("Звук 1"))
        // Undo removes the track and leaves nothing more to undo.
        app.onNodeWithContentDescription("Отменить последнее изменение").assertIsNotEnabled()
    }
}
