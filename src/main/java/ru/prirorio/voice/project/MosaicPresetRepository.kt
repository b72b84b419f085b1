/*
 * Keeps a library of named mosaic layouts in one properties file. The file is loaded once at
 * construction and rewritten in full on each change. Loading checks the version, the preset count,
 * ids, names, layouts and that no track bindings remain. Any failure sets loadError and leaves
 * presets empty. While loadError is set, every write throws, so the unreadable file is kept as it
 * is. The presets list changes only after a write has succeeded.
 */
package ru.prirorio.voice.project

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties
import java.util.UUID

class MosaicPresetRepository(private val file: File) {
    var presets: List<SavedMosaicPreset> = emptyList()
        private set
    var loadError: String? = null
        private set

    init {
        if (file.exists()) {
            runCatching {
                val properties = Properties().also { values ->
                    file.inputStream().use { values.load(it) }
                }
                require(properties.getProperty("version") == "1") { "Unsupported mosaic preset version" }
                // A missing or non-numeric count throws here and is reported through loadError,
                // like every other check in this block.
                val count = properties.getProperty("count").toInt()
                require(count in 0..MAX_PRESETS) { "Too many mosaic presets" }
                val loaded = (0 until count).map { index ->
                    val prefix = "preset.$index"
                    val id = requireNotNull(properties.getProperty("$prefix.id"))
                    validateMosaicId(id)
                    val name = validateName(properties.getProperty("$prefix.name"))
                    val mosaic = MosaicPropertiesCodec.decode(properties, "$prefix.mosaic") ?: throw IllegalArgumentException("Missing mosaic preset layout")
                    // Presets are stored without any track assignments
                    require(MosaicEditor.clearAssignments(mosaic) == mosaic) { "Mosaic preset contains project track bindings" }
                    SavedMosaicPreset(id, name, mosaic)
                }
                require(loaded.map(SavedMosaicPreset::id).distinct().size == loaded.size) { "Duplicate mosaic preset id" }
                // Names are compared case-insensitively, as uniqueName does, so a file holding
                // both "Intro" and "intro" is rejected.
                require(loaded.map { it.name.lowercase() }.distinct().size == loaded.size) { "Duplicate mosaic preset name" }
                presets = loaded
            }.onFailure {
                // The presets list stays empty in this case.
                loadError = "Библиотека раскладок не открылась. Исходный файл сохранён: ${it.message}"
            }
        }
    }

    @Throws(IOException::class)
    fun save(name: String, mosaic: VideoMosaic): SavedMosaicPreset {
        checkWritable()
        // Track assignments are stripped before storing, which matches the check made on load.
        return SavedMosaicPreset("mosaic-preset-${UUID.randomUUID()}", uniqueName(name), MosaicEditor.clearAssignments(mosaic)).also { persist(presets + it) }
    }

    fun apply(id: String, orderedVisualTrackIds: List<String>): VideoMosaic =
        MosaicEditor.assignInOrder(presets.firstOrNull { it.id == id }?.mosaic ?: error("Раскладка не найдена"), orderedVisualTrackIds)

    @Throws(IOException::class)
    fun rename(id: String, name: String) {
        checkWritable()
        presets.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Раскладка не найдена")
        // Passing exceptId lets a preset keep its own name or change only its letter case, for
        // example "Intro" to "INTRO".
        val cleaned = uniqueName(name, exceptId = id)
        persist(presets.map { if (it.id == id) it.copy(name = cleaned) else it })
    }

    @Throws(IOException::class)
    fun delete(id: String) {
        checkWritable()
        presets.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Раскладка не найдена")
        persist(presets.filterNot { it.id == id })
    }

    private fun uniqueName(name: String, exceptId: String? = null): String {
        val cleaned = validateName(name)
        // With an existing "Wide", saving "  wide " is trimmed to "wide" and rejected as a
        // duplicate.
        require(presets.none { it.id != exceptId && it.name.equals(cleaned, ignoreCase = true) }) { "Такое название уже есть" }
        return cleaned
    }

    private fun checkWritable() = loadError?.let { throw IllegalStateException(it) }

    @Throws(IOException::class)
    private fun persist(next: List<SavedMosaicPreset>) {
        checkWritable(); require(next.size <= MAX_PRESETS) { "Слишком много сохранённых раскладок" }
        val properties = Properties().apply {
            // Keys are indexed from 0 to count minus 1, the same scheme the loader reads back.
            setProperty("version", "1"); setProperty("count", next.size.toString())
            next.forEachIndexed { index, preset ->
                val prefix = "preset.$index"
                setProperty("$prefix.id", preset.id); setProperty("$prefix.name", preset.name)
                MosaicPropertiesCodec.encode(this, "$prefix.mosaic", preset.mosaic)
            }
        }
        val directory = requireNotNull(file.absoluteFile.parentFile)
        if (!directory.isDirectory && !directory.mkdirs()) error("Не удалось создать папку раскладок")
        // Write to a temporary file first, then rename it over the target
        val temporary = File.createTempFile("mosaic-presets-", ".pending", directory)
        try {
            FileOutputStream(temporary).use { values ->
                properties.store(values, "Magic Voice mosaic presets v1")
                values.fd.sync()
            }
            // If the rename fails, presets keeps its old value. After a successful rename, the
            // delete in finally finds no file and does nothing.
            if (!temporary.renameTo(file)) error("Не удалось сохранить раскладки")
            presets = next
        } finally {
            temporary.delete()
        }
    }

    companion object {
        private const val MAX_PRESETS = 1_000
        fun validateName(name: String?): String = name?.trim().orEmpty().also {
            // A null name becomes empty and fails. Length is measured after trimming.
            require(it.isNotEmpty() && it.length <= 60 && it.none(Char::isISOControl)) { "Введите название от 1 до 60 символов" }
        }
    }
}
