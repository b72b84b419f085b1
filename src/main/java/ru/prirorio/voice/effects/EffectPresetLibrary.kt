/*
 * Keeps named effect presets in a Java Properties file. The constructor reads the file once, and
 * every change rewrites the whole file. save, rename, delete and migrateLegacy each build the next
 * list and pass it to persist. persist replaces the in-memory presets and migration flag only
 * after the new file has been moved into place, so a failed write leaves the object unchanged. If
 * the load fails, loadError is set and persist refuses all writes, so the unreadable file on disk
 * stays untouched.
 */
package ru.prirorio.voice.effects

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties
import java.util.UUID

class EffectPresetLibrary(private val file: File) {
    var presets: List<EffectPreset> = emptyList()
        private set
    var loadError: String? = null
        private set
    private var legacyMigrated: Boolean = false
    /**
     * This is also true when no file exists yet, because loadError stays null and the flag stays
     * false.
     */
    val needsLegacyMigration: Boolean get() = loadError == null && !legacyMigrated

    init {
        if (file.exists()) runCatching {
            val properties = Properties()
            FileInputStream(file).use(properties::load)
            // A missing or different version fails the whole load, and runCatching turns that
            // failure into loadError.
            require(properties.getProperty("version") == "1") { "Unsupported preset library format" }
            legacyMigrated = properties.getProperty("legacyMigrated", "false").toBoolean()
            // A missing or non-numeric count throws here, which also ends the load with loadError.
            val count = properties.getProperty("count").toInt()
            require(count in 0..10_000)
            val loaded = (0 until count).map { index ->
                val base = "preset.$index"
                val id = requireNotNull(properties.getProperty("$base.id")).also { require(it.isNotBlank()) }
                val name = validateName(properties.getProperty("$base.name"))
                // The stored id overwrites templateId, so each loaded preset's settings carry its
                // own id.
                EffectPresetCodec.decode(properties, base).copy(templateId = id)
                    .let { EffectPreset(id, name, it) }
            }
            // Duplicate ids reject the whole file rather than dropping one entry.
            require(loaded.map { it.id }.distinct().size == loaded.size)
            // Presets are assigned only after every entry has parsed, so a failed load leaves the
            // list empty.
            presets = loaded
        }.onFailure { loadError = "Библиотека пресетов не открылась. Исходный файл сохранён." }
    }

    fun save(name: String, settings: EffectSettings): EffectPreset {
        val checked = uniqueName(name)
        val id = "user-${UUID.randomUUID()}"
        val preset = EffectPreset(id, checked, snapshot(settings, id))
        persist(presets + preset)
        return preset
    }

    fun rename(id: String, name: String) {
        val preset = presets.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Пресет не найден")
        // Passing the preset's own id lets it keep its name with different letter case, for
        // example renaming "bass" to "Bass".
        val checked = uniqueName(name, id)
        persist(presets.map { if (it.id == preset.id) it.copy(name = checked) else it })
    }

    fun delete(id: String) {
        presets.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Пресет не найден")
        persist(presets.filterNot { it.id == id })
    }

    fun migrateLegacy(settings: EffectSettings) {
        // An already migrated library returns without writing. A library with loadError still
        // throws, from persist.
        if (legacyMigrated) return
        var base = "Сохранённый пресет"; var suffix = 2
        // The name match ignores case. If the base name and the name with suffix 2 both exist, the
        // loop settles on suffix 3.
        while (presets.any { it.name.equals(base, true) }) base = "Сохранённый пресет ${suffix++}"
        persist(presets + EffectPreset("user-legacy", base, snapshot(settings, "user-legacy")), migrated = true)
    }

    /**
     * The settings are sanitized and stamped with the preset id, the same way loaded presets are.
     */
    private fun snapshot(settings: EffectSettings, id: String) =
        settings.sanitizedForCurrentTrackProcessing().copy(templateId = id)

    private fun uniqueName(name: String, exceptId: String? = null): String {
        val checked = validateName(name)
        // A null exceptId checks every preset, and the comparison ignores case.
        require(presets.none { it.id != exceptId && it.name.equals(checked, true) }) {
            "Такое название уже есть"
        }
        return checked
    }

    /**
     * By default the current migration flag is written back unchanged.
     */
    private fun persist(next: List<EffectPreset>, migrated: Boolean = legacyMigrated) {
        // error throws IllegalStateException carrying the load message, which blocks every write
        // after a failed load.
        loadError?.let { error(it) }
        val properties = Properties().apply {
            setProperty("version", "1"); setProperty("legacyMigrated", migrated.toString())
            setProperty("count", next.size.toString())
            // Indexes are rewritten from 0, so the stored order matches the list order and deleted
            // entries leave no gaps.
            next.forEachIndexed { index, preset ->
                val base = "preset.$index"; setProperty("$base.id", preset.id)
                setProperty("$base.name", preset.name)
                EffectPresetCodec.encode(this, base, preset.settings)
            }
        }
        val parent = file.absoluteFile.parentFile
        check(parent.isDirectory || parent.mkdirs()) { "Не удалось создать папку пресетов" }
        // Written to a temporary file first, then moved over the library file.
        val temporary = File.createTempFile("presets-", ".pending", parent)
        try {
            FileOutputStream(temporary).use {
                properties.store(it, "Magic Voice presets v1")
                // The data is flushed to the device before the rename makes it the library file.
                it.fd.sync()
            }
            check(temporary.renameTo(file)) { "Не удалось сохранить библиотеку пресетов" }
            // The in-memory state changes only after the rename succeeds.
            presets = next; legacyMigrated = migrated
        } finally {
            // After a successful rename this path no longer exists. After a failure it removes the
            // leftover file.
            temporary.delete()
        }
    }

    companion object {
        fun validateName(name: String?): String {
            // Surrounding spaces are trimmed before the 1–60 length check, so "  Bass  " is stored
            // as "Bass". A null name becomes empty and is rejected.
            val value = name?.trim().orEmpty()
            require(value.isNotEmpty() && value.length <= 60 && value.none(Char::isISOControl)) {
                "Введите название от 1 до 60 символов"
            }
            return value
        }
    }
}
