/*
 * Writes tempo, pad settings and chord records as flat Java Properties under a caller-given key
 * prefix, and reads them back with strict checks. Each encoder writes a version field and dotted
 * subkeys. Each decoder goes through record, which reads through a Reader that logs every property
 * name it asks for, then requires that set to equal the names found under the prefix. Decoder
 * groups property names by record prefix once, and requireFullyDecoded checks that every group was
 * asked for. A null record writes nothing and decodes back as null.
 */
package ru.prirorio.voice.pad

import java.util.Properties

object PadPropertiesCodec {
    fun encodeTempo(properties: Properties, key: String, tempo: ProjectTempo?) {
        if (tempo == null) return
        // This always writes version 2, while decodeTempo also accepts version 1, which carries
        // only bpm and beatOrigin.
        properties.setProperty("$key.version", "2")
        properties.setProperty("$key.bpm", tempo.bpm.toString())
        properties.setProperty("$key.beatOrigin", tempo.beatOriginMillis.toString())
        properties.setProperty("$key.numerator", tempo.numerator.toString())
        properties.setProperty("$key.denominator", tempo.denominator.toString())
        // Accents become one character per beat, so [true, false, false] is written as "100";
        // decoding requires the length to equal numerator.
        properties.setProperty("$key.accents", tempo.accents.joinToString("") { if (it) "1" else "0" })
    }

    private fun decodeTempo(properties: Properties, key: String, consumed: Set<String>): ProjectTempo? = record(properties, key, consumed, setOf("1", "2")) { r ->
        val bpm = r.int("bpm")
        val beatOrigin = r.long("beatOrigin")
        // Version 1 returns here, so its property group may hold only the version, bpm and
        // beatOrigin names, or record fails.
        if (properties.getProperty("$key.version") == "1") return@record ProjectTempo(bpm, beatOrigin)
        val numerator = r.int("numerator")
        val denominator = r.int("denominator")
        val accents = r.required("accents")
        require(accents.length == numerator && accents.all { it == '0' || it == '1' })
        ProjectTempo(bpm, beatOrigin, numerator, denominator, accents.map { it == '1' })
    }

    fun encodeSettings(properties: Properties, key: String, settings: PadSettings?) {
        if (settings == null) return
        properties.setProperty("$key.version", "1")
        properties.setProperty("$key.timbre", settings.timbre)
        properties.setProperty("$key.baseOctave", settings.baseOctave.toString())
        properties.setProperty("$key.level", settings.level.toString())
        encodeDegrees(properties, "$key.degrees", settings.degrees)
    }

    private fun decodeSettings(properties: Properties, key: String, consumed: Set<String>): PadSettings? = record(properties, key, consumed) {
        PadSettings(
            timbre = it.required("timbre"),
            degrees = it.degrees("degrees"),
            baseOctave = it.int("baseOctave"),
            level = it.number("level")
        )
    }

    fun encodeChord(properties: Properties, key: String, chord: PadChord?) {
        if (chord == null) return
        properties.setProperty("$key.version", "1")
        properties.setProperty("$key.root", chord.root.toString())
        properties.setProperty("$key.quality", chord.quality.name)
        properties.setProperty("$key.uncertain", chord.uncertain.toString())
        properties.setProperty("$key.anchored", chord.anchored.toString())
        // The flag tells decodeChord whether to read key.degrees, which is written only when an
        // override exists.
        properties.setProperty("$key.degreesOverride", (chord.degreesOverride != null).toString())
        chord.degreesOverride?.let { encodeDegrees(properties, "$key.degrees", it) }
        // decodeChord accepts at most 32 notes; each note is checked again by PadLocalNote's
        // constructor on decode.
        properties.setProperty("$key.notes.count", chord.localNotes.size.toString())
        chord.localNotes.forEachIndexed { index, note ->
            val itemKey = "$key.notes.$index"
            properties.setProperty("$itemKey.midi", note.midiNote.toString())
            properties.setProperty("$itemKey.offset", note.offsetMillis.toString())
            properties.setProperty("$itemKey.duration", note.durationMillis.toString())
            properties.setProperty("$itemKey.velocity", note.velocity.toString())
        }
    }

    private fun decodeChord(properties: Properties, key: String, consumed: Set<String>): PadChord? = record(properties, key, consumed) {
        val root = it.int("root")
        // valueOf throws on any name that is not a ChordQuality constant.
        val quality = ChordQuality.valueOf(it.required("quality"))
        val uncertain = it.boolean("uncertain")
        val anchored = it.boolean("anchored")
        val hasOverride = it.boolean("degreesOverride")
        val degrees = if (hasOverride) it.degrees("degrees") else null
        val count = it.int("notes.count")
        require(count in 0..32) { "Pad note count is out of range" }
        val notes = List(count) { index ->
            PadLocalNote(
                midiNote = it.int("notes.$index.midi"),
                offsetMillis = it.long("notes.$index.offset"),
                durationMillis = it.long("notes.$index.duration"),
                velocity = it.number("notes.$index.velocity")
            )
        }
        PadChord(root, quality, notes, degrees, uncertain, anchored)
    }

    /**
     * Writes key.count and then key.N.degree and key.N.octave for N from 0; Reader.degrees reads
     * the same layout but accepts only 1..8 entries.
     */
    private fun encodeDegrees(properties: Properties, key: String, degrees: List<PadDegree>) {
        properties.setProperty("$key.count", degrees.size.toString())
        degrees.forEachIndexed { index, degree ->
            properties.setProperty("$key.$index.degree", degree.degree.toString())
            properties.setProperty("$key.$index.octave", degree.octave.toString())
        }
    }

    /**
     * Returns null when no property carries the prefix. Otherwise it checks the version, runs
     * read, and fails unless the names read exactly match the names present, so both missing and
     * extra properties are rejected.
     */
    private fun <T> record(
        properties: Properties,
        key: String,
        consumed: Set<String>,
        versions: Set<String> = setOf("1"),
        read: (Reader) -> T
    ): T? {
        if (consumed.isEmpty()) return null
        val reader = Reader(properties, key)
        require(reader.required("version") in versions) { "Unsupported Pad record version: $key" }
        val result = read(reader)
        // A key under the prefix that read never asks for, such as a stray field, makes the names
        // differ and fails here.
        require(reader.consumed == consumed) { "Unexpected Pad metadata: $key" }
        return result
    }

    /**
     * Adds each field's full property name to consumed before the lookup, even when the value then
     * proves missing.
     */
    private class Reader(private val properties: Properties, private val key: String) {
        val consumed = HashSet<String>()

        fun required(field: String): String {
            val propertyKey = "$key.$field"
            consumed += propertyKey
            // Values that are absent, empty or longer than 128 characters all count as missing.
            val value = properties.getProperty(propertyKey)?.takeIf { it.length in 1..128 }
            return checkNotNull(value) { "Missing or oversized Pad property: $propertyKey" }
        }

        /**
         * Non-numeric text makes toInt or toLong throw NumberFormatException.
         */
        fun int(field: String) = required(field).toInt()
        fun long(field: String) = required(field).toLong()
        fun number(field: String) = required(field).toFloat().also { require(it.isFinite()) { "Nonfinite Pad value" } }
        /**
         * Only the exact lowercase "true" and "false" are accepted.
         */
        fun boolean(field: String) = when (required(field)) { "true" -> true; "false" -> false; else -> error("Invalid Pad boolean: $key.$field") }
        fun degrees(field: String): List<PadDegree> {
            val count = int("$field.count")
            require(count in 1..8) { "Pad degree count is out of range" }
            return List(count) { PadDegree(int("$field.$it.degree"), int("$field.$it.octave")) }
        }
    }

    class Decoder(private val properties: Properties) {
        // Property names grouped by the record prefix they belong to.
        private val records = properties.stringPropertyNames()
            .mapNotNull { name ->
                when {
                    // Tempo lives under the fixed name project.tempo; other names join a group
                    // only when they match PAD_PREFIX, and all remaining names are ignored.
                    name == "project.tempo" || name.startsWith("project.tempo.") -> "project.tempo"
                    else -> PAD_PREFIX.find(name)?.value
                }?.let { it to name }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.toHashSet() }
        /**
         * Holds the prefixes that a tempo, settings or chord call found names for.
         */
        private val decoded = HashSet<String>()

        fun tempo(key: String) = decodeTempo(properties, key, recordKeys(key))
        fun settings(key: String) = decodeSettings(properties, key, recordKeys(key))
        fun chord(key: String) = decodeChord(properties, key, recordKeys(key))

        /**
         * Call this after all decode calls: any grouped prefix never requested means the
         * properties name a track or clip that the caller did not decode.
         */
        fun requireFullyDecoded() {
            require(decoded == records.keys) { "Pad metadata references a missing track or clip" }
        }

        private fun recordKeys(key: String): Set<String> {
            val value = records[key].orEmpty()
            require(value.size <= 256) { "Pad record is too large" }
            // Only non-empty groups are marked, so asking for an absent key marks nothing and
            // later decodes to null.
            if (value.isNotEmpty()) decoded += key
            return value
        }
    }

    /**
     * Matches track.N.pad or clip.N.pad at the start of a name, followed by a dot or the end. For
     * example, clip.7.pad.notes.0.midi groups under clip.7.pad, while track.1.pads matches
     * nothing.
     */
    private val PAD_PREFIX = Regex("^(?:track|clip)\\.[0-9]+\\.pad(?=\\.|$)")
}
