/*
 * Maps a language tag to its enum entry, falling back to RUSSIAN for null or unknown tags.
 */
package ru.prirorio.voice

enum class AppLanguage(val tag: String) {
    RUSSIAN("ru"),
    ENGLISH("en");

    companion object {
        fun fromTag(tag: String?): AppLanguage {
            return entries.firstOrNull { it.tag == tag } ?: RUSSIAN
        }
    }
}
