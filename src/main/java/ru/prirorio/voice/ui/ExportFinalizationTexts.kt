/*
 * Holds fixed icon and text content slots for the export finalization controls as vals of a single
 * object, so each lambda is created once and the same instance is passed on every recomposition.
 * Icon lambdas take no receiver and fit any `() -> Unit` content slot. Label lambdas have a
 * `RowScope` receiver, which matches the content parameter of Material3 `Button`. The object keeps
 * no state, and callers only read these values. Content descriptions and label texts are written
 * as Unicode escapes.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Shared composable lambdas (icons and button labels) used by the export finalization screen.
object ExportFinalizationTexts {
  /**
   * Tinted white, unlike backIcon and resetPictureIcon, which use StudioText; exitFullScreenIcon
   * shares this white tint.
   */
  internal val enterFullScreenIcon: @Composable () -> Unit = {
    Icon(
      Icons.Rounded.Fullscreen,
      "\u0420\u0430\u0437\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u043f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440",
      tint = Color.White
    )
  }

  /**
   * Tinted with StudioText from this package; the AutoMirrored arrow flips horizontally in
   * right-to-left layouts.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Rounded.ArrowBack,
      "\u041d\u0430\u0437\u0430\u0434 \u043a \u043c\u043e\u043d\u0442\u0430\u0436\u0443",
      tint = StudioText
    )
  }

  /**
   * This has the same icon, description and tint as enterFullScreenIcon, but it is a separate
   * instance. Changing one leaves the other unchanged.
   */
  internal val enterFullScreenIconCopy: @Composable () -> Unit = {
    Icon(
      Icons.Rounded.Fullscreen,
      "\u0420\u0430\u0437\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u043f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440",
      tint = Color.White
    )
  }

  /**
   * The four trim labels use 11.sp, smaller than the 12.sp of socialProfileLabel and
   * preserveProfileLabel.
   */
  internal val trimStartMinusLabel: @Composable RowScope.() -> Unit = {
    Text("\u041d\u0430\u0447\u0430\u043b\u043e \u2212 \u043a\u0430\u0434\u0440", fontSize = 11.sp)
  }

  internal val trimStartPlusLabel: @Composable RowScope.() -> Unit = {
    Text("+ \u043a\u0430\u0434\u0440", fontSize = 11.sp)
  }

  internal val trimEndMinusLabel: @Composable RowScope.() -> Unit = {
    Text("\u041a\u043e\u043d\u0435\u0446 \u2212", fontSize = 11.sp)
  }

  internal val trimEndPlusLabel: @Composable RowScope.() -> Unit = {
    Text("+", fontSize = 11.sp)
  }

  /**
   * The audio offset labels set no fontSize, so their size comes from the surrounding text style.
   */
  internal val audioOffsetMinusLabel: @Composable RowScope.() -> Unit = {
    Text("\u2212")
  }

  internal val audioOffsetPlusLabel: @Composable RowScope.() -> Unit = {
    Text("+")
  }

  /**
   * Uses the same StudioText tint as backIcon, not the white of the fullscreen icons.
   */
  internal val resetPictureIcon: @Composable () -> Unit = {
    Icon(
      Icons.Rounded.Refresh,
      "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435",
      tint = StudioText
    )
  }

  /**
   * Uses the `RowScope` receiver like the other labels, so it can be passed straight to a `Button`
   * content slot.
   */
  internal val socialProfileLabel: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043e\u0446\u0441\u0435\u0442\u0438", fontSize = 12.sp)
  }

  internal val preserveProfileLabel: @Composable RowScope.() -> Unit = {
    Text("\u0411\u0435\u0437 \u0430\u0432\u0442\u043e\u0443\u0440\u043e\u0432\u043d\u044f", fontSize = 12.sp)
  }

  /**
   * Counterpart of enterFullScreenIcon, with the FullscreenExit glyph and the same white tint.
   */
  internal val exitFullScreenIcon: @Composable () -> Unit = {
    Icon(
      Icons.Rounded.FullscreenExit,
      "\u0421\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u043f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440",
      tint = Color.White
    )
  }
}
