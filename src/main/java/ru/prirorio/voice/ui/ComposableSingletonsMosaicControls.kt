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
internal object `ComposableSingletons$MosaicControlsKt` {

    /**
     * Vals of a top-level object are created once, so each content lambda keeps one instance and
     * callers passing it to a button or slot hand over an equal reference on every recomposition.
     * The strings are the visible labels and content descriptions for screen readers.
     */
    internal val `lambda$1572293864`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.Undo, "Отменить изменение макета")
    }

    internal val `lambda$1028258463`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "Закрыть макеты")
    }

    /**
     * RowScope receivers fit the content slot of Material 3 buttons, which lay out their content
     * in a row.
     */
    internal val `lambda$336011956`: @Composable RowScope.() -> Unit = {
        Text("В центр")
    }

    internal val `lambda$67272363`: @Composable RowScope.() -> Unit = {
        Text("Выше")
    }

    internal val `lambda$1036874988`: @Composable RowScope.() -> Unit = {
        Text("Ниже")
    }

    /**
     * The delete label alone gets a fixed pink tint, overriding the colour the enclosing button
     * would give its text, to mark the destructive action.
     */
    internal val `lambda$2006477613`: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = Color(0xFFFF9CAE).onStudioSurface)
    }

    internal val `lambda$_1551487829`: @Composable RowScope.() -> Unit = {
        Text("Вписать с заполнением окна")
    }

    internal val `lambda$_56347234`: @Composable RowScope.() -> Unit = {
        Text("Сохранить как пресет")
    }

    internal val `lambda$547723168`: @Composable RowScope.() -> Unit = {
        Text("Свободное расположение")
    }

    internal val `lambda$8408572`: @Composable () -> Unit = {
        Text("Сохранить макет")
    }

    internal val `lambda$_219080105`: @Composable () -> Unit = {
        Text("Название пресета")
    }

    internal val `lambda$478993845`: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    internal val `lambda$831650359`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$_229765915`: @Composable () -> Unit = {
        Text("Выбрать макет")
    }

    internal val `lambda$1031115358`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
}
