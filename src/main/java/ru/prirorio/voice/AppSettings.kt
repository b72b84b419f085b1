/*
 * Persists the user's settings in one private SharedPreferences file and exposes them as typed
 * properties. Each getter reads the stored value, with its own default, on every access, and each
 * setter writes through apply, so no cached copy has to be kept in step. Per-route overdub
 * corrections live in the same file under keys supplied by the caller. The companion builds a
 * context whose locale follows the stored language.
 */
package ru.prirorio.voice

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

class AppSettings(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Stored as the enum's tag. A missing or unrecognised tag reads back as RUSSIAN, so a stored
     * "de" yields RUSSIAN.
     */
    var language: AppLanguage
        get() = AppLanguage.fromTag(preferences.getString(KEY_LANGUAGE, AppLanguage.RUSSIAN.tag))
        set(value) {
            preferences.edit().putString(KEY_LANGUAGE, value.tag).apply()
        }

    /** While off, the diagnostic reports are neither queued nor sent. */
    var diagnosticsEnabled: Boolean
        get() = preferences.getBoolean(KEY_DIAGNOSTICS, true)
        set(value) = preferences.edit().putBoolean(KEY_DIAGNOSTICS, value).apply()

    /** While off, no usage event is recorded or sent. */
    var usageStatsEnabled: Boolean
        get() = preferences.getBoolean(KEY_USAGE_STATS, true)
        set(value) = preferences.edit().putBoolean(KEY_USAGE_STATS, value).apply()

    var keepScreenOn: Boolean
        get() = preferences.getBoolean(KEY_KEEP_SCREEN_ON, false)
        set(value) = preferences.edit().putBoolean(KEY_KEEP_SCREEN_ON, value).apply()

    /** "dark" (the studio's own), "light" or "system". */
    var themeMode: String
        get() = preferences.getString(KEY_THEME_MODE, "dark") ?: "dark"
        set(value) = preferences.edit().putString(KEY_THEME_MODE, value).apply()

    /** The overdub correction kept for an output route; the key comes from OverdubCorrectionRoutePolicy. */
    fun overdubCorrectionMillis(routeKey: String): Int = preferences.getInt(routeKey, 0)

    /**
     * The route key is used directly as the preference key, so it shares the file's namespace with
     * the fixed keys below. A route that was never written reads back as 0.
     */
    fun setOverdubCorrectionMillis(routeKey: String, correctionMillis: Int) {
        preferences.edit().putInt(routeKey, correctionMillis).apply()
    }

    companion object {
        fun localizedContext(context: Context): Context {
            val language = AppSettings(context).language
            // Copying the configuration leaves the given context's own resources untouched; only
            // the returned context carries the chosen locale.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(Locale.forLanguageTag(language.tag))
            return context.createConfigurationContext(configuration)
        }

        private const val PREFS_NAME = "magic_voice_settings"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_DIAGNOSTICS = "diagnostics"
        private const val KEY_USAGE_STATS = "usage_stats"
        private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
        private const val KEY_THEME_MODE = "theme_mode"
    }
}
