package ru.prirorio.voice.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Fixed dark studio palette.
val StudioAppBackground = Color(0xFF11131A)
val StudioSurface = Color(0xFF181B24)
val StudioSurface2 = Color(0xFF202431)
val StudioText = Color(0xFFF7F4FF)
val StudioTextMuted = Color(0xFFA9ADBA)
val StudioLine = Color(0xFF333847)

// Lower-case names the studio controls use: violet is the primary and default track colour,
// playhead (the secondary) also marks destructive actions. The text colours are the theme's text
// on its surfaces: StudioText and StudioTextMuted in the dark scheme.
val studioViolet: Color = Color(0xFF7440ED)
val studioText: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface
val studioTextMuted: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant
val studioPlayhead: Color = Color(0xFFFF5D74)

/** A fixed light accent as text on the theme's surface: darkened where the surface is light. */
val Color.onStudioSurface: Color @Composable @ReadOnlyComposable get() =
    if (MaterialTheme.colorScheme.surface.luminance() > 0.5f) lerp(this, Color.Black, 0.55f) else this

/**
 * Dark scheme built on the studio palette so Material components match the custom surfaces.
 */
private val VoiceColors: ColorScheme = darkColorScheme(
    primary = studioViolet,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF30265E),
    onPrimaryContainer = StudioText,
    secondary = studioPlayhead,
    tertiary = Color(0xFF38B58F),
    background = StudioAppBackground,
    onBackground = StudioText,
    surface = StudioSurface,
    onSurface = StudioText,
    surfaceVariant = StudioSurface2,
    onSurfaceVariant = StudioTextMuted,
    outline = StudioLine,
    outlineVariant = StudioLine,
)

/** The light scheme of the "light" theme setting: the studio's accents on light surfaces. */
private val VoiceLightColors: ColorScheme = lightColorScheme(
    primary = studioViolet,
    onPrimary = Color.White,
    secondary = studioPlayhead,
    tertiary = Color(0xFF38B58F),
    background = Color(0xFFF7F6FB),
    onBackground = StudioSurface,
    surface = Color(0xFFECEBF3),
    onSurface = StudioSurface,
    surfaceVariant = Color(0xFFDDDCE6),
    onSurfaceVariant = Color(0xFF555A69),
)

/**
 * Only these five styles are overridden; any other Material style keeps its default.
 */
private val VoiceTypography = Typography(
    headlineSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 25.sp),
    titleMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 18.sp),
    bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 13.sp, lineHeight = 18.sp),
    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 13.sp, lineHeight = 18.sp),
    bodySmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 11.sp, lineHeight = 15.sp),
)

/**
 * Wrap screens in this so MaterialTheme lookups resolve to the studio colours and type. The theme
 * mode is "dark" (the studio's palette), "light", or "system" (as the system is).
 */
@Composable
fun VoiceTheme(themeMode: String = "dark", content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = if (themeMode == "light" || themeMode == "system" && !isSystemInDarkTheme()) VoiceLightColors else VoiceColors,
    typography = VoiceTypography,
    content = content,
)
