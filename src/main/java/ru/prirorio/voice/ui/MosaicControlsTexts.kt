/*
 * Holds Compose content lambdas for the mosaic layout controls: icons with accessibility
 * descriptions and fixed Russian text labels. Each property is created once, when the object is
 * first initialized, so every caller receives the same lambda instance.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared stateless content lambdas for the mosaic layout controls.
internal object MosaicControlsTexts {

    /**
     * The second argument of Icon is its content description, which accessibility services read
     * aloud.
     */
    internal val undoIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.Undo, "Отменить изменение макета")
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "Закрыть макеты")
    }

    /**
     * The RowScope receiver lets this lambda fill row-content slots, such as a Material 3 Button's
     * content, though it calls no RowScope member.
     */
    internal val centerLabel: @Composable RowScope.() -> Unit = {
        Text("В центр")
    }

    internal val raiseLabel: @Composable RowScope.() -> Unit = {
        Text("Выше")
    }

    internal val lowerLabel: @Composable RowScope.() -> Unit = {
        Text("Ниже")
    }

    /**
     * This is the only label with its own colour: the pink constant passed through
     * onStudioSurface.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = Color(0xFFFF9CAE).onStudioSurface)
    }

    internal val fillWindowLabel: @Composable RowScope.() -> Unit = {
        Text("Вписать с заполнением окна")
    }

    internal val saveAsPresetLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить как пресет")
    }

    internal val freeLayoutLabel: @Composable RowScope.() -> Unit = {
        Text("Свободное расположение")
    }

    /**
     * Titles and the preset name label have no RowScope receiver, so they fit plain composable
     * slots.
     */
    internal val saveLayoutTitle: @Composable () -> Unit = {
        Text("Сохранить макет")
    }

    internal val presetNameLabel: @Composable () -> Unit = {
        Text("Название пресета")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val chooseLayoutTitle: @Composable () -> Unit = {
        Text("Выбрать макет")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
}
