package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is a fixed, stateless composable held once, so the same instance is reused on every
 * call. Values typed with a RowScope receiver can only be invoked inside a RowScope; the plain ()
 * -> Unit ones need no receiver.
 */
internal object `ComposableSingletons$PadControlsKt` {
  internal val `lambda$_307771967`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Назад")
  }

  internal val `lambda$1425875167`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Отменить")
  }

  internal val `lambda$450391979`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Распознать гитару")
  }

  /**
   * The same text appears again at 37, and other labels repeat too. Each value is separate, so
   * changing the wording in one leaves the others as they are.
   */
  internal val `lambda$_108128492`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Сменить аккорд")
  }

  internal val `lambda$1473157871`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Отмена")
  }

  internal val `lambda$_1177515166`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Применить")
  }

  internal val `lambda$_2141850907`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Вернуть состав дорожки")
  }

  internal val `lambda$_1303531648`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Сменить аккорд")
  }

  internal val `lambda$_475713723`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Отмена")
  }

  internal val `lambda$851208050`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Применить")
  }

  internal val `lambda$_1109453169`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Вернуть состав дорожки")
  }

  internal val `lambda$916266339`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Добавить аккорд у курсора")
  }

  /**
   * The three receiver-less values at 57, 61 and 65 have no RowScope, so they cannot be swapped
   * with the row-content values.
   */
  internal val `lambda$798713377`: @Composable() (() -> Unit) = @Composable {
    Text(text = "Последовательность аккордов")
  }

  internal val `lambda$_1303740126`: @Composable() (() -> Unit) = @Composable {
    Text(text = "Am F C G")
  }

  internal val `lambda$_1450147318`: @Composable() (() -> Unit) = @Composable {
    Text(text = "Длительность каждого аккорда, сек")
  }

  internal val `lambda$707903371`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Добавить у курсора")
  }

  internal val `lambda$_1607006147`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Добавить ноту")
  }

  internal val `lambda$_1388539006`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Добавить")
  }

  internal val `lambda$_1228717743`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Отмена")
  }

  internal val `lambda$_180258154`: @Composable() (() -> Unit) = @Composable {
    Text(text = "Локальная нота")
  }

  /**
   * This label is the Unicode minus sign, not an ASCII hyphen. Replacing it changes the glyph that
   * is shown.
   */
  internal val `lambda$_53899637`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "−")
  }

  internal val `lambda$1438713268`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "+")
  }
}
