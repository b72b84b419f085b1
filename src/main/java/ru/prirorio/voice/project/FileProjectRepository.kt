/*
 * Persists studio projects as java.util.Properties manifests, one file per project id in a root
 * directory, with deleted projects kept in per-id folders under a trash directory that defaults to
 * a "project-trash" sibling of root. A save writes a hidden temporary file, renames the current
 * manifest to a hidden backup, and then renames the temporary into place. The constructor's
 * recovery pass settles any temporary or backup file an interrupted save left behind before any
 * other call can see the directory. Reading dispatches on the "format" key: formats 1 and 2 go
 * through the older readers and the video-pair migration, format 3 is read directly, and a few
 * top-level sections are then layered on by shared codecs. Encoding always writes format 3, so an
 * older project takes the current layout on its next save.
 */
package ru.prirorio.voice.project

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Properties

import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.effects.EffectType
import ru.prirorio.voice.export.ExportFinalizationSettings
import ru.prirorio.voice.export.LoudnessProfile
import ru.prirorio.voice.pad.PadPropertiesCodec

/**
 * Stores one properties manifest per project, with a trash directory for
 * deleted projects.
 */
class FileProjectRepository(
    private val root: File,
    private val trashRoot: File = File(root.parentFile ?: root, "project-trash"),
) {
    /**
     * Holds one entry per manifest that the latest loadAll call could not read. Each call replaces
     * the whole list rather than adding to it, and the list is emptied when root is not a
     * directory.
     */
    var lastLoadFailures: List<ProjectLoadFailure> = emptyList()
        private set

    init {
        // Runs before any other method so that leftovers from an interrupted save are settled
        // first. save refuses to run while a temporary or backup file exists for the same id, so
        // without this pass that project could never be saved again. A failed rename in the pass
        // throws, which makes construction itself fail.
        recoverInterruptedSaves()
    }

    fun loadAll(): List<StudioProject> {
        // A missing root is treated as an empty store rather than as an error.
        if (!root.isDirectory) {
            lastLoadFailures = emptyList()
            return emptyList()
        }
        val failures = mutableListOf<ProjectLoadFailure>()
        // Only names ending in MANIFEST_SUFFIX are read. The hidden ".finalizing", ".backup" and
        // ".recovered" files end otherwise, so they never show up as projects.
        val projects = root
            .listFiles { file -> file.isFile && file.name.endsWith(MANIFEST_SUFFIX) }
            .orEmpty()
            .mapNotNull { file ->
                runCatching { readProject(file) }
                    .onFailure { cause ->
                        failures.add(
                            ProjectLoadFailure(
                                fileName = file.name,
                                message = cause.message ?: "Неизвестная ошибка",
                            ),
                        )
                    }
                    .getOrNull()
            }
            .sortedByDescending { it.createdAtEpochMillis }
        // A manifest that fails to parse is skipped and recorded instead of aborting the load, so
        // one broken file still lets the rest appear. The list is sorted newest-created first:
        // creation times 2000 and 1000 come out in that order.
        lastLoadFailures = failures
        return projects
    }

    private fun recoverInterruptedSaves() {
        // Temporary and backup names are parsed back to their target by stripping the leading dot
        // and the trailing marker. For example, ".abc.voice-project.finalizing" becomes
        // "abc.voice-project", and its backup is ".abc.voice-project.backup".
        if (!root.isDirectory) return
        root.listFiles { file -> file.isFile && file.name.endsWith(".voice-project.finalizing") }
            .orEmpty()
            .forEach { temporary ->
                val target = File(root, temporary.name.removePrefix(".").removeSuffix(".finalizing"))
                val backup = File(root, "." + target.name + ".backup")
                // The four cases mirror save's steps. If a visible manifest exists, the new
                // content never reached it, so the temporary is set aside. If the temporary
                // parses, it is promoted and any backup is set aside. If the temporary is
                // unreadable but a backup exists, the backup is put back. In the last case, a
                // crashed first save with no earlier manifest, the temporary is only set aside.
                when {
                    target.isFile -> moveAside(temporary)
                    // Parsing the temporary is the test that its write finished. A half-written
                    // file fails readProject and falls through to the backup or set-aside cases.
                    runCatching { readProject(temporary) }.isSuccess -> {
                        if (!temporary.renameTo(target)) error("Could not recover project save")
                        if (backup.exists()) moveAside(backup)
                    }
                    backup.isFile -> {
                        moveAside(temporary)
                        if (!backup.renameTo(target)) error("Could not restore project backup")
                    }
                    else -> moveAside(temporary)
                }
            }
        // This pass runs after the first loop, so it only meets backups that loop left alone.
        // Backups it already handled were either renamed to the target or set aside under a name
        // that now ends in ".recovered". A remaining backup is restored when no manifest is
        // visible and set aside otherwise.
        root.listFiles { file -> file.isFile && file.name.endsWith(".voice-project.backup") }
            .orEmpty()
            .forEach { backup ->
                val target = File(root, backup.name.removePrefix(".").removeSuffix(".backup"))
                if (target.isFile) {
                    moveAside(backup)
                } else if (!backup.renameTo(target)) {
                    error("Could not restore project backup")
                }
            }
    }

    /**
     * Nothing is deleted here. The file is renamed to the first free name in the sequence
     * "name.recovered", "name.recovered-1", "name.recovered-2" and so on, so it can still be
     * inspected. If the rename fails, an IllegalStateException is thrown.
     */
    private fun moveAside(file: File) {
        var index = 0
        var target: File
        do {
            target = File(file.parentFile, "${file.name}.recovered${if (index == 0) "" else "-$index"}")
            index += 1
        } while (target.exists())
        check(file.renameTo(target)) { "Could not preserve interrupted project artifact" }
    }

    fun save(project: StudioProject) {
        // SAFE_ID allows no dots or path separators, so the id always names a single file directly
        // inside root and never a path outside it.
        require(SAFE_ID.matches(project.id)) { "Project id contains unsupported characters" }
        if (!root.exists() && !root.mkdirs()) error("Could not create project directory")
        // All three names derive from the id. Recovery and the MANIFEST_SUFFIX filter rely on this
        // exact pattern: a visible manifest, plus hidden ".finalizing" and ".backup" siblings that
        // begin with a dot.
        val target = File(root, project.id + MANIFEST_SUFFIX)
        val temporary = File(root, ".${project.id}.voice-project.finalizing")
        val backup = File(root, ".${project.id}.voice-project.backup")
        // Either leftover means an earlier save did not finish and was not cleaned up. Only
        // recovery, run when a repository is constructed, clears such files, so this save refuses
        // rather than overwrite evidence it cannot interpret.
        check(!temporary.exists() && !backup.exists()) { "Project save is already in progress" }

        try {
            // The whole manifest is written and the stream closed by use before any rename
            // happens. A failure during encoding or writing therefore leaves the visible manifest
            // untouched.
            BufferedOutputStream(FileOutputStream(temporary)).use { output ->
                encode(project).store(output, null)
                output.flush()
            }
            // The old manifest is moved to the backup name before the new one is renamed in. At
            // every moment, one of the target, backup or temporary files holds a complete
            // manifest, and recovery depends on that.
            if (target.exists()) {
                check(target.renameTo(backup)) { "Could not protect previous project manifest" }
            }
            // The message lambda runs only when the rename fails, and it restores the backup
            // first. By the time the catch block runs, the target exists again and the catch
            // block's own restore is skipped.
            check(temporary.renameTo(target)) {
                // Restore the previous visible manifest before reporting failure.
                if (backup.exists()) backup.renameTo(target)
                "Could not finalize project manifest"
            }
            // The backup is removed only after the new manifest is visible. If the delete fails,
            // the exception leaves the backup behind. The next recovery then sets it aside,
            // because the target is a file.
            if (backup.exists()) check(backup.delete()) { "Could not remove old project manifest" }
        } catch (error: Throwable) {
            // This discards a partial or unrenamed temporary file. After a successful rename the
            // temporary no longer exists, and the delete simply returns false.
            temporary.delete()
            // If target rename failed after the backup rename, put the old
            // manifest back. If the failure happened later, target exists.
            if (!target.exists() && backup.exists()) backup.renameTo(target)
            // The original Throwable is rethrown unchanged, Errors included, after the cleanup
            // above.
            throw error
        }
    }

    /**
     * Removes the visible manifest outright, with no trash copy and no recovery. The result is
     * true when no manifest remains, so an id that was never saved also counts as success.
     */
    fun deleteManifest(projectId: String): Boolean {
        require(SAFE_ID.matches(projectId)) { "Project id contains unsupported characters" }
        val target = File(root, "$projectId$MANIFEST_SUFFIX")
        return !target.exists() || target.delete()
    }

    /** Moves a project manifest from the project store into recoverable trash. */
    fun moveToTrash(projectId: String, deletedAtEpochMillis: Long): TrashedProject {
        require(SAFE_ID.matches(projectId)) { "Project id contains unsupported characters" }
        require(deletedAtEpochMillis >= 0L) { "Deletion time must not be negative" }
        val source = File(root, "$projectId$MANIFEST_SUFFIX")
        require(source.isFile) { "Project does not exist" }
        // The manifest is parsed before it is moved. An unreadable manifest makes the call throw
        // and stays where it is, and a readable one supplies the project returned to the caller.
        val project = readProject(source)
        val target = File(trashRoot, projectId)
        if (!target.exists() && !target.mkdirs()) error("Could not create project trash")
        // Each id owns one trash directory that must be empty. Trashing the same id twice
        // therefore fails instead of creating a second manifest, which loadTrash and
        // findTrashManifest would ignore because they accept only a single file.
        check(target.listFiles().orEmpty().isEmpty()) { "Project is already in trash" }
        val trashed = TrashedProject(project = project, deletedAtEpochMillis = deletedAtEpochMillis)
        // The file name records the deletion time. For deletedAtEpochMillis 1700, the manifest
        // ends up as trashRoot/<id>/1700.voice-project, and loadTrash parses the 1700 back out.
        check(source.renameTo(File(target, "$deletedAtEpochMillis$MANIFEST_SUFFIX"))) {
            "Could not move project to trash"
        }
        return trashed
    }

    fun loadTrash(): List<TrashedProject> {
        if (!trashRoot.isDirectory) return emptyList()
        // Only directories whose names pass SAFE_ID are considered, so stray folders in the trash
        // are ignored.
        return trashRoot.listFiles { file -> file.isDirectory && SAFE_ID.matches(file.name) }
            .orEmpty()
            .mapNotNull { directory ->
                val manifest = directory.listFiles { file -> file.isFile && file.name.endsWith(MANIFEST_SUFFIX) }
                    ?.singleOrNull()
                    ?: return@mapNotNull null
                // A file name that is not a whole number, such as "old.voice-project", makes the
                // entry invisible rather than raising an error.
                val deletedAt = manifest.name.removeSuffix(MANIFEST_SUFFIX).toLongOrNull()
                    ?: return@mapNotNull null
                // Unlike loadAll, an unreadable trashed manifest is dropped silently and recorded
                // nowhere. The result is sorted with the most recent deletion first.
                runCatching { TrashedProject(readProject(manifest), deletedAt) }.getOrNull()
            }
            .sortedByDescending { it.deletedAtEpochMillis }
    }

    fun restoreFromTrash(projectId: String): StudioProject {
        require(SAFE_ID.matches(projectId)) { "Project id contains unsupported characters" }
        val manifest = findTrashManifest(projectId) ?: throw IllegalArgumentException("Project is not in trash")
        val target = File(root, "$projectId$MANIFEST_SUFFIX")
        // A live project with the same id is never overwritten. Restoring waits until that project
        // is deleted or moved to trash.
        check(!target.exists()) { "Project already exists" }
        if (!root.exists() && !root.mkdirs()) error("Could not create project directory")
        // The manifest is parsed before the move, so an unreadable one stays in the trash. The
        // file is moved byte for byte, and an older format is upgraded only on the next save.
        val project = readProject(manifest)
        check(manifest.renameTo(target)) { "Could not restore project" }
        // The per-id directory is now normally empty and can be removed. File.delete does not
        // remove a non-empty directory, and its result is ignored here.
        manifest.parentFile?.delete()
        return project
    }

    fun permanentlyDeleteFromTrash(projectId: String): TrashedProject {
        require(SAFE_ID.matches(projectId)) { "Project id contains unsupported characters" }
        val manifest = findTrashManifest(projectId) ?: throw IllegalArgumentException("Project is not in trash")
        // toLong throws on a file name that is not a number. loadTrash skips such entries, so they
        // are never offered for this call.
        val deletedAt = manifest.name.removeSuffix(MANIFEST_SUFFIX).toLong()
        // The manifest is read before deletion so that the returned value describes what was
        // removed. An unreadable manifest throws here and is not deleted.
        val project = readProject(manifest)
        check(manifest.delete()) { "Could not delete project from trash" }
        manifest.parentFile?.delete()
        return TrashedProject(project, deletedAt)
    }

    /**
     * The cutoff is inclusive. With a cutoff of 1000, entries deleted at 900 and 1000 are purged
     * and one deleted at 1001 is kept. Entries that loadTrash skips are never purged. If one
     * deletion throws, the earlier ones stay done and the method returns no list.
     */
    fun purgeTrashDeletedAtOrBefore(cutoffEpochMillis: Long): List<TrashedProject> =
        loadTrash()
            .filter { it.deletedAtEpochMillis <= cutoffEpochMillis }
            .map { permanentlyDeleteFromTrash(it.project.id) }

    /**
     * Returns null when the id has no trash directory, when listing fails, or when the directory
     * holds more than one manifest.
     */
    private fun findTrashManifest(projectId: String): File? =
        File(trashRoot, projectId)
            .listFiles { file -> file.isFile && file.name.endsWith(MANIFEST_SUFFIX) }
            ?.singleOrNull()

    private fun readProject(file: File): StudioProject {
        val properties = Properties()
        // Properties.load reads the manifest with ISO-8859-1 and backslash escapes, matching the
        // store call in save.
        file.inputStream().buffered().use(properties::load)
        val padCodec = PadPropertiesCodec.Decoder(properties)
        // A missing or empty "format" key fails inside required. Formats 1 and 2 are both
        // migrated, while FORMAT_VERSION is read as written and its clips already carry media
        // kinds and link groups.
        val project = when (val format = required(properties, "format")) {
            "1" -> migrateVideoPairs(readLegacyProject(properties))
            "2" -> migrateVideoPairs(readNormalizedProject(properties, legacyFormat = true, padCodec = padCodec))
            FORMAT_VERSION -> readNormalizedProject(properties, legacyFormat = false, padCodec = padCodec)
            else -> error("Unsupported project format")
        }
        // These sections are read the same way for every format, on top of whatever the
        // format-specific reader built. A missing or unparsable audio/video offset becomes 0.
        return project.copy(
            mosaic = MosaicPropertiesCodec.decode(properties, "mosaic"),
            tempo = padCodec.tempo("project.tempo"),
            audioVideoOffsetMillis = properties.getProperty("project.audioVideoOffsetMillis")
                ?.toLongOrNull() ?: 0L,
            exportFinalization = decodeExportFinalization(properties, project),
            videoOptions = VideoOptions.decode(properties),
        ).also { padCodec.requireFullyDecoded() }
    }

    /**
     * Each field falls back to its default on its own. A missing or unparsable value, or a
     * loudness profile name that matches no enum constant, yields the default, and a missing trim
     * end stays null.
     */
    private fun decodeExportFinalization(
        properties: Properties,
        project: StudioProject,
    ): ExportFinalizationSettings {
        // The base project passed in already holds the final clips, because the overlay in
        // readProject does not change them.
        val defaults = ExportFinalizationSettings()
        return ExportFinalizationSettings(
            trimStartMillis = properties.getProperty("export.final.trimStartMillis")?.toLongOrNull()
                ?: defaults.trimStartMillis,
            trimEndMillis = properties.getProperty("export.final.trimEndMillis")?.toLongOrNull(),
            audioOffsetMillis = properties.getProperty("export.final.audioOffsetMillis")?.toLongOrNull()
                ?: defaults.audioOffsetMillis,
            brightness = floatProperty(properties, "export.final.brightness", defaults.brightness),
            contrast = floatProperty(properties, "export.final.contrast", defaults.contrast),
            saturation = floatProperty(properties, "export.final.saturation", defaults.saturation),
            loudnessProfile = properties.getProperty("export.final.loudnessProfile")
                ?.let { name -> runCatching { LoudnessProfile.valueOf(name) }.getOrNull() }
                ?: defaults.loudnessProfile,
        ).let { settings ->
            val duration = project.clips.maxOfOrNull { it.offsetMillis + it.playbackDurationMillis }
            // A project without clips discards every stored finalization value and gets the
            // defaults.
            if (duration == null) defaults else settings.sanitizedForDuration(duration)
        }
    }

    /**
     * Reads format 1, in which each take carries its own audio, trims and video placement. Fields
     * not passed to StudioProject keep its constructor defaults.
     */
    private fun readLegacyProject(properties: Properties): StudioProject {
        // A missing key throws from required. A non-numeric count or number throws
        // NumberFormatException, and an unknown layout name throws from valueOf. loadAll records
        // each of these as a failure for this file.
        val takeCount = required(properties, "take.count").toInt()
        val legacyProjectId = required(properties, "project.id")
        val legacyProjectName = required(properties, "project.name")
        val legacyUpdatedAt = required(properties, "project.updatedAt").toLong()
        val legacyVideoLayout = properties.getProperty("project.videoLayout")
            ?.let { VideoLayout.valueOf(it) }
            ?: VideoLayout.SINGLE
        // Takes are read by index from 0 to take.count - 1. Keys beyond the count are ignored, and
        // a gap inside the range makes the whole file fail.
        val takes = (0 until takeCount).map { index ->
            val key = "take.$index"
            StudioTake(
                id = required(properties, "$key.id"),
                audioPath = required(properties, "$key.audio"),
                videoPath = properties.getProperty("$key.video")?.takeIf(String::isNotEmpty),
                durationMillis = required(properties, "$key.duration").toLong(),
                trimStartMillis = required(properties, "$key.trimStart").toLong(),
                trimEndMillis = required(properties, "$key.trimEnd").toLong(),
                createdAtEpochMillis = required(properties, "$key.createdAt").toLong(),
                offsetMillis = properties.getProperty("$key.offset")?.toLong() ?: 0L,
                denoisedAudioPath = properties.getProperty("$key.denoisedAudio")?.takeIf(String::isNotEmpty),
                denoiseStrength = properties.getProperty("$key.denoiseStrength")?.toFloat() ?: 0f,
                useDenoisedAudio = properties.getProperty("$key.useDenoisedAudio")?.toBoolean() ?: false,
                effects = decodeEffects(properties, key),
                gain = properties.getProperty("$key.gain")?.toFloat() ?: 1f,
                videoScale = floatProperty(properties, "$key.video.scale", 1f),
                videoRotationDegrees = floatProperty(properties, "$key.video.rotation", 0f),
                videoOffsetXNormalized = floatProperty(properties, "$key.video.offsetX", 0f),
                videoOffsetYNormalized = floatProperty(properties, "$key.video.offsetY", 0f),
            )
        }
        return StudioProject(
            id = legacyProjectId,
            name = legacyProjectName,
            updatedAtEpochMillis = legacyUpdatedAt,
            takes = takes,
            videoLayout = legacyVideoLayout,
        )
    }

    /**
     * Reads the indexed source, track, clip and crossfade sections shared by formats 2 and 3.
     * Every section except crossfades requires its count key.
     */
    private fun readNormalizedProject(
        properties: Properties,
        legacyFormat: Boolean,
        padCodec: PadPropertiesCodec.Decoder,
    ): StudioProject {
        // Master effects are decoded against MasterSettings' own effect defaults rather than the
        // plain EffectSettings defaults used for tracks.
        val masterEffects = decodeEffects(properties, "master", defaults = MasterSettings().effects)
        val masterEffectsEnabled = properties.getProperty("master.effectsEnabled")?.toBoolean() ?: true
        // An explicit master.limiterInputGainDb always wins. Without it, the limiter gain comes
        // from the master effects when master.effectsEnabled is absent or true, and is 0
        // otherwise. Writing master.effectsEnabled=false with no explicit gain therefore gives 0.
        val master = MasterSettings(
            // Without an explicit master gain, fall back to the master effect limiter gain.
            limiterInputGainDb = floatProperty(
                properties,
                "master.limiterInputGainDb",
                if (masterEffectsEnabled) masterEffects.limiterInputGainDb else 0f,
            ),
            socialLoudnessEnabled = properties.getProperty("master.socialLoudnessEnabled")
                ?.toBooleanStrictOrNull() ?: false,
        )
        val projectId = required(properties, "project.id")
        val projectName = required(properties, "project.name")
        val updatedAt = required(properties, "project.updatedAt").toLong()
        // When project.createdAt is absent, the creation time equals the update time. A value that
        // is present but not numeric throws instead of falling back.
        val createdAt = properties.getProperty("project.createdAt")?.toLong()
            ?: required(properties, "project.updatedAt").toLong()
        val videoLayout = properties.getProperty("project.videoLayout")
            ?.let { VideoLayout.valueOf(it) }
            ?: VideoLayout.SINGLE
        // A source may have an empty audio path. Video and image paths read as null when they are
        // absent or empty.
        val sources = (0 until required(properties, "source.count").toInt()).map { index ->
            val key = "source.$index"
            MediaSource(
                id = required(properties, "$key.id"),
                audioPath = properties.getProperty("$key.audio").orEmpty(),
                videoPath = properties.getProperty("$key.video")?.takeIf(String::isNotEmpty),
                durationMillis = required(properties, "$key.duration").toLong(),
                createdAtEpochMillis = required(properties, "$key.createdAt").toLong(),
                imagePath = properties.getProperty("$key.image")?.takeIf(String::isNotEmpty),
            )
        }
        // List order follows the file's indices, and each track's own "order" value is kept as a
        // separate required number. A missing colour falls back to the palette entry for the
        // track's index.
        val tracks = (0 until required(properties, "track.count").toInt()).map { index ->
            val key = "track.$index"
            StudioTrack(
                id = required(properties, "$key.id"),
                name = required(properties, "$key.name"),
                kind = TrackKind.valueOf(required(properties, "$key.kind")),
                gain = floatProperty(properties, "$key.gain", 1f),
                effects = decodeEffects(properties, key),
                order = required(properties, "$key.order").toInt(),
                audioRenders = (0 until (properties.getProperty("$key.render.count")?.toInt() ?: 0)).map { render ->
                    val renderKey = "$key.render.$render"
                    TrackAudioRender(
                        sourceId = required(properties, "$renderKey.sourceId"),
                        path = required(properties, "$renderKey.path"),
                        denoiseStrength = floatProperty(properties, "$renderKey.strength", 0f),
                        enabled = properties.getProperty("$renderKey.enabled")?.toBoolean() ?: false,
                    )
                },
                muted = properties.getProperty("$key.muted")?.toBoolean() ?: false,
                solo = properties.getProperty("$key.solo")?.toBoolean() ?: false,
                effectsEnabled = properties.getProperty("$key.effectsEnabled")?.toBoolean() ?: true,
                channelMode = properties.getProperty("$key.channelMode")
                    ?.let { TrackChannelMode.valueOf(it) }
                    ?: TrackChannelMode.STEREO,
                colorArgb = properties.getProperty("$key.colorArgb")?.toIntOrNull()
                    ?: TrackColorPalette.colorForIndex(index),
                pad = padCodec.settings("$key.pad"),
            )
        }
        // The mirrored and fill flags are false when absent, because Kotlin's toBoolean on a null
        // string returns false. A blank link group reads as null. Unparsable fade lengths become
        // 0, but an unknown fade curve name throws.
        val clips = (0 until required(properties, "clip.count").toInt()).map { index ->
            val key = "clip.$index"
            StudioClip(
                id = required(properties, "$key.id"),
                sourceId = required(properties, "$key.sourceId"),
                trackId = required(properties, "$key.trackId"),
                trimStartMillis = required(properties, "$key.trimStart").toLong(),
                trimEndMillis = required(properties, "$key.trimEnd").toLong(),
                offsetMillis = required(properties, "$key.offset").toLong(),
                videoTransform = VideoLayerTransform(
                    scale = floatProperty(properties, "$key.video.scale", 1f),
                    rotationDegrees = floatProperty(properties, "$key.video.rotation", 0f),
                    offsetXNormalized = floatProperty(properties, "$key.video.offsetX", 0f),
                    offsetYNormalized = floatProperty(properties, "$key.video.offsetY", 0f),
                    zIndex = properties.getProperty("$key.video.zIndex")?.toInt() ?: 0,
                    mirrored = properties.getProperty("$key.video.mirrored").toBoolean(),
                    fill = properties.getProperty("$key.video.fill").toBoolean(),
                ),
                mediaKind = properties.getProperty("$key.mediaKind")
                    ?.let { ClipMediaKind.valueOf(it) }
                    ?: ClipMediaKind.AUDIO,
                linkGroupId = properties.getProperty("$key.linkGroupId")?.takeIf(String::isNotBlank),
                fadeInMillis = properties.getProperty("$key.fadeIn")?.toLongOrNull() ?: 0L,
                fadeOutMillis = properties.getProperty("$key.fadeOut")?.toLongOrNull() ?: 0L,
                fadeInCurve = properties.getProperty("$key.fadeInCurve")
                    ?.let { FadeCurve.valueOf(it) }
                    ?: FadeCurve.LINEAR,
                fadeOutCurve = properties.getProperty("$key.fadeOutCurve")
                    ?.let { FadeCurve.valueOf(it) }
                    ?: FadeCurve.LINEAR,
                speed = floatProperty(properties, "$key.speed", 1f),
                pad = padCodec.chord("$key.pad"),
                visualAdjustments = VisualAdjustments(
                    brightness = floatProperty(properties, "$key.visual.brightness", 0f),
                    contrast = floatProperty(properties, "$key.visual.contrast", 1f),
                    saturation = floatProperty(properties, "$key.visual.saturation", 1f),
                ),
                note = properties.getProperty("$key.note").orEmpty(),
            )
        }
        // Unlike the other counts, crossfade.count is optional and lenient: it reads as zero
        // crossfades when absent or not a number.
        val crossfades = (0 until (properties.getProperty("crossfade.count")?.toIntOrNull() ?: 0)).map { index ->
            val key = "crossfade.$index"
            StudioCrossfade(
                firstClipId = required(properties, "$key.first"),
                secondClipId = required(properties, "$key.second"),
                startMillis = required(properties, "$key.start").toLong(),
                endMillis = required(properties, "$key.end").toLong(),
                curve = properties.getProperty("$key.curve")?.let { FadeCurve.valueOf(it) } ?: FadeCurve.LINEAR,
            )
        }
        return StudioProject(
            id = projectId,
            name = projectName,
            updatedAtEpochMillis = updatedAt,
            createdAtEpochMillis = createdAt,
            sources = sources,
            tracks = tracks,
            clips = clips,
            videoLayout = videoLayout,
            crossfades = crossfades,
            master = master,
        )
    }

    /**
     * Splits each clip on a video track whose source has video into a linked
     * video clip and an audio clip on a new audio track. Clips on other tracks
     * become audio clips.
     */
    private fun migrateVideoPairs(project: StudioProject): StudioProject {
        val sources = project.sources.associateBy { it.id }
        // This copy collects the original tracks plus one new audio track per video track. Clips
        // are rebuilt per track, so a clip whose trackId matches no track is not carried over.
        val tracks = project.tracks.toMutableList()
        val clips = mutableListOf<StudioClip>()
        // Tracks are walked in their order value so the new audio tracks get increasing order
        // numbers. With three tracks, the first video track's audio track gets order 3 and palette
        // colour 3, and the next gets 4.
        project.tracks.sortedBy { it.order }.forEach { track ->
            val trackClips = project.clips.filter { it.trackId == track.id }
            if (track.kind != TrackKind.VIDEO) {
                // Clips on non-video tracks are all forced to audio, whatever media kind they
                // carried.
                clips += trackClips.map { it.copy(mediaKind = ClipMediaKind.AUDIO) }
                return@forEach
            }
            val audioTrackId = track.id + "-audio"
            val audioTrack = track.copy(
                id = audioTrackId,
                name = track.name.replace("Видео", "Звук"),
                kind = TrackKind.AUDIO,
                order = tracks.size,
                colorArgb = TrackColorPalette.colorForIndex(tracks.size),
            )
            tracks += audioTrack
            trackClips.forEach { clip ->
                // A clip whose source has no video, such as an image, stays as it is.
                if (sources[clip.sourceId]?.videoPath == null) {
                    clips += clip
                    return@forEach
                }
                // A clip "c1" on track "t" becomes video clip "c1" on "t" and audio clip
                // "c1-audio" on "t-audio", both in group "link-c1". The audio copy gets a default
                // video transform.
                val groupId = "link-${clip.id}"
                clips += clip.copy(mediaKind = ClipMediaKind.VIDEO, linkGroupId = groupId)
                clips += clip.copy(
                    id = clip.id + "-audio",
                    trackId = audioTrack.id,
                    videoTransform = VideoLayerTransform(),
                    mediaKind = ClipMediaKind.AUDIO,
                    linkGroupId = groupId,
                )
            }
        }
        return project.copy(tracks = tracks, clips = clips)
    }

    /**
     * Writes only format 3. Optional values, namely video and image paths, trim end, link group
     * and a non-empty note, are left out when they are null or empty, and the reader maps a
     * missing key back to null or empty.
     */
    private fun encode(project: StudioProject): Properties = Properties().apply {
        MosaicPropertiesCodec.encode(this, "mosaic", project.mosaic)
        PadPropertiesCodec.encodeTempo(this, "project.tempo", project.tempo)
        setProperty("format", FORMAT_VERSION)
        setProperty("project.id", project.id)
        setProperty("project.name", project.name)
        setProperty("project.updatedAt", project.updatedAtEpochMillis.toString())
        setProperty("project.createdAt", project.createdAtEpochMillis.toString())
        setProperty("project.videoLayout", project.videoLayout.name)
        setProperty("project.audioVideoOffsetMillis", project.audioVideoOffsetMillis.toString())
        project.videoOptions.encode(this)
        setProperty("export.final.trimStartMillis", project.exportFinalization.trimStartMillis.toString())
        project.exportFinalization.trimEndMillis?.let {
            setProperty("export.final.trimEndMillis", it.toString())
        }
        setProperty("export.final.audioOffsetMillis", project.exportFinalization.audioOffsetMillis.toString())
        setProperty("export.final.brightness", project.exportFinalization.brightness.toString())
        setProperty("export.final.contrast", project.exportFinalization.contrast.toString())
        setProperty("export.final.saturation", project.exportFinalization.saturation.toString())
        setProperty("export.final.loudnessProfile", project.exportFinalization.loudnessProfile.name)
        // The master limiter gain is always written, so a manifest saved here never takes the
        // reader's fallback to the master effects.
        setProperty("master.limiterInputGainDb", project.master.limiterInputGainDb.toString())
        setProperty("master.socialLoudnessEnabled", project.master.socialLoudnessEnabled.toString())
        // Sections use the same indexed keys and counts that readNormalizedProject expects. The
        // list index, not any id, forms the key, so the list order is kept across a save and load.
        setProperty("source.count", project.sources.size.toString())
        project.sources.forEachIndexed { index, source ->
            val key = "source.$index"
            setProperty("$key.id", source.id)
            setProperty("$key.audio", source.audioPath)
            source.videoPath?.let { setProperty("$key.video", it) }
            source.imagePath?.let { setProperty("$key.image", it) }
            setProperty("$key.duration", source.durationMillis.toString())
            setProperty("$key.createdAt", source.createdAtEpochMillis.toString())
        }
        setProperty("track.count", project.tracks.size.toString())
        project.tracks.forEachIndexed { index, track ->
            val key = "track.$index"
            PadPropertiesCodec.encodeSettings(this, "$key.pad", track.pad)
            setProperty("$key.id", track.id)
            setProperty("$key.name", track.name)
            setProperty("$key.kind", track.kind.name)
            setProperty("$key.gain", track.gain.toString())
            setProperty("$key.order", track.order.toString())
            setProperty("$key.muted", track.muted.toString())
            setProperty("$key.solo", track.solo.toString())
            setProperty("$key.effectsEnabled", track.effectsEnabled.toString())
            setProperty("$key.channelMode", track.channelMode.name)
            // The colour is always written, so the palette fallback in the reader applies only to
            // manifests that lack the key.
            setProperty("$key.colorArgb", track.colorArgb.toString())
            encodeEffects(this, key, track.effects)
            setProperty("$key.render.count", track.audioRenders.size.toString())
            track.audioRenders.forEachIndexed { render, audioRender ->
                val renderKey = "$key.render.$render"
                setProperty("$renderKey.sourceId", audioRender.sourceId)
                setProperty("$renderKey.path", audioRender.path)
                setProperty("$renderKey.strength", audioRender.denoiseStrength.toString())
                setProperty("$renderKey.enabled", audioRender.enabled.toString())
            }
        }
        setProperty("clip.count", project.clips.size.toString())
        project.clips.forEachIndexed { index, clip ->
            val key = "clip.$index"
            PadPropertiesCodec.encodeChord(this, "$key.pad", clip.pad)
            setProperty("$key.id", clip.id)
            setProperty("$key.sourceId", clip.sourceId)
            setProperty("$key.trackId", clip.trackId)
            setProperty("$key.trimStart", clip.trimStartMillis.toString())
            setProperty("$key.trimEnd", clip.trimEndMillis.toString())
            setProperty("$key.offset", clip.offsetMillis.toString())
            setProperty("$key.video.scale", clip.videoTransform.scale.toString())
            setProperty("$key.video.rotation", clip.videoTransform.rotationDegrees.toString())
            setProperty("$key.video.offsetX", clip.videoTransform.offsetXNormalized.toString())
            setProperty("$key.video.offsetY", clip.videoTransform.offsetYNormalized.toString())
            setProperty("$key.video.zIndex", clip.videoTransform.zIndex.toString())
            setProperty("$key.video.mirrored", clip.videoTransform.mirrored.toString())
            setProperty("$key.video.fill", clip.videoTransform.fill.toString())
            setProperty("$key.mediaKind", clip.mediaKind.name)
            clip.linkGroupId?.let { setProperty("$key.linkGroupId", it) }
            setProperty("$key.fadeIn", clip.fadeInMillis.toString())
            setProperty("$key.fadeOut", clip.fadeOutMillis.toString())
            setProperty("$key.fadeInCurve", clip.fadeInCurve.name)
            setProperty("$key.fadeOutCurve", clip.fadeOutCurve.name)
            setProperty("$key.speed", clip.speed.toString())
            setProperty("$key.visual.brightness", clip.visualAdjustments.brightness.toString())
            setProperty("$key.visual.contrast", clip.visualAdjustments.contrast.toString())
            setProperty("$key.visual.saturation", clip.visualAdjustments.saturation.toString())
            if (clip.note.isNotEmpty()) setProperty("$key.note", clip.note)
        }
        setProperty("crossfade.count", project.crossfades.size.toString())
        project.crossfades.forEachIndexed { index, crossfade ->
            val key = "crossfade.$index"
            setProperty("$key.first", crossfade.firstClipId)
            setProperty("$key.second", crossfade.secondClipId)
            setProperty("$key.start", crossfade.startMillis.toString())
            setProperty("$key.end", crossfade.endMillis.toString())
            setProperty("$key.curve", crossfade.curve.name)
        }
    }

    /**
     * Every float falls back to the matching field of defaults when it is missing or unparsable.
     * The result is passed through sanitizedForCurrentTrackProcessing, and encodeEffects applies
     * the same call before writing.
     */
    private fun decodeEffects(
        properties: Properties,
        key: String,
        defaults: EffectSettings = EffectSettings(),
    ): EffectSettings = EffectSettings(
        volume = floatProperty(properties, "$key.effects.volume", defaults.volume),
        denoiseStrength = floatProperty(properties, "$key.effects.denoiseStrength", defaults.denoiseStrength),
        lowGainDb = floatProperty(properties, "$key.effects.low", defaults.lowGainDb),
        midGainDb = floatProperty(properties, "$key.effects.mid", defaults.midGainDb),
        highGainDb = floatProperty(properties, "$key.effects.high", defaults.highGainDb),
        compression = floatProperty(properties, "$key.effects.compression", defaults.compression),
        reverb = floatProperty(properties, "$key.effects.reverb", defaults.reverb),
        eq80GainDb = floatProperty(properties, "$key.effects.eq80", defaults.eq80GainDb),
        eq250GainDb = floatProperty(properties, "$key.effects.eq250", defaults.eq250GainDb),
        eq1000GainDb = floatProperty(properties, "$key.effects.eq1000", defaults.eq1000GainDb),
        eq4000GainDb = floatProperty(properties, "$key.effects.eq4000", defaults.eq4000GainDb),
        eq12000GainDb = floatProperty(properties, "$key.effects.eq12000", defaults.eq12000GainDb),
        compressorThresholdDb = floatProperty(properties, "$key.effects.compressorThreshold", defaults.compressorThresholdDb),
        compressorRatio = floatProperty(properties, "$key.effects.compressorRatio", defaults.compressorRatio),
        compressorAttackMs = floatProperty(properties, "$key.effects.compressorAttack", defaults.compressorAttackMs),
        compressorReleaseMs = floatProperty(properties, "$key.effects.compressorRelease", defaults.compressorReleaseMs),
        compressorMakeupGainDb = floatProperty(properties, "$key.effects.compressorMakeup", defaults.compressorMakeupGainDb),
        limiterCeilingDb = floatProperty(properties, "$key.effects.limiterCeiling", defaults.limiterCeilingDb),
        limiterInputGainDb = floatProperty(properties, "$key.effects.limiterInputGain", defaults.limiterInputGainDb),
        limiterReleaseMs = floatProperty(properties, "$key.effects.limiterRelease", defaults.limiterReleaseMs),
        reverbMix = floatProperty(properties, "$key.effects.reverbMix", defaults.reverbMix),
        reverbRoomSize = floatProperty(properties, "$key.effects.reverbRoom", defaults.reverbRoomSize),
        reverbDecaySeconds = floatProperty(properties, "$key.effects.reverbDecay", defaults.reverbDecaySeconds),
        delayTimeMs = floatProperty(properties, "$key.effects.delayTime", defaults.delayTimeMs),
        delayFeedback = floatProperty(properties, "$key.effects.delayFeedback", defaults.delayFeedback),
        delayMix = floatProperty(properties, "$key.effects.delayMix", defaults.delayMix),
        delayDamping = floatProperty(properties, "$key.effects.delayDamping", defaults.delayDamping),
        effectOrder = properties.getProperty("$key.effects.order")
            ?.split(',')
            ?.mapNotNull { name -> EffectType.entries.firstOrNull { it.name == name } }
            ?.takeIf(List<EffectType>::isNotEmpty)
            ?: defaults.effectOrder,
        disabledEffects = properties.getProperty("$key.effects.disabled")
            ?.split(',')
            ?.filter(String::isNotBlank)
            ?.mapNotNull { name -> EffectType.entries.firstOrNull { it.name == name } }
            ?.toSet()
            ?: defaults.disabledEffects,
        templateId = properties.getProperty("$key.effects.template")?.takeIf(String::isNotBlank)
            ?: defaults.templateId,
        pan = floatProperty(properties, "$key.effects.pan", defaults.pan),
        octaveDirection = properties.getProperty("$key.effects.octaveDirection")?.toIntOrNull() ?: defaults.octaveDirection,
        octaveMix = floatProperty(properties, "$key.effects.octaveMix", defaults.octaveMix),
    ).sanitizedForCurrentTrackProcessing()

    /**
     * Writes the sanitized settings under "<key>.effects.*". volume and denoiseStrength have no
     * key here, so a reload gives them the defaults passed to decodeEffects.
     */
    private fun encodeEffects(properties: Properties, key: String, effects: EffectSettings) {
        val sanitized = effects.sanitizedForCurrentTrackProcessing()
        properties.setProperty("$key.effects.pan", sanitized.pan.toString())
        properties.setProperty("$key.effects.low", sanitized.lowGainDb.toString())
        properties.setProperty("$key.effects.mid", sanitized.midGainDb.toString())
        properties.setProperty("$key.effects.high", sanitized.highGainDb.toString())
        properties.setProperty("$key.effects.compression", sanitized.compression.toString())
        properties.setProperty("$key.effects.reverb", sanitized.reverb.toString())
        properties.setProperty("$key.effects.eq80", sanitized.eq80GainDb.toString())
        properties.setProperty("$key.effects.eq250", sanitized.eq250GainDb.toString())
        properties.setProperty("$key.effects.eq1000", sanitized.eq1000GainDb.toString())
        properties.setProperty("$key.effects.eq4000", sanitized.eq4000GainDb.toString())
        properties.setProperty("$key.effects.eq12000", sanitized.eq12000GainDb.toString())
        properties.setProperty("$key.effects.compressorThreshold", sanitized.compressorThresholdDb.toString())
        properties.setProperty("$key.effects.compressorRatio", sanitized.compressorRatio.toString())
        properties.setProperty("$key.effects.compressorAttack", sanitized.compressorAttackMs.toString())
        properties.setProperty("$key.effects.compressorRelease", sanitized.compressorReleaseMs.toString())
        properties.setProperty("$key.effects.compressorMakeup", sanitized.compressorMakeupGainDb.toString())
        properties.setProperty("$key.effects.limiterCeiling", sanitized.limiterCeilingDb.toString())
        properties.setProperty("$key.effects.limiterInputGain", sanitized.limiterInputGainDb.toString())
        properties.setProperty("$key.effects.limiterRelease", sanitized.limiterReleaseMs.toString())
        properties.setProperty("$key.effects.reverbMix", sanitized.reverbMix.toString())
        properties.setProperty("$key.effects.reverbRoom", sanitized.reverbRoomSize.toString())
        properties.setProperty("$key.effects.reverbDecay", sanitized.reverbDecaySeconds.toString())
        properties.setProperty("$key.effects.delayTime", sanitized.delayTimeMs.toString())
        properties.setProperty("$key.effects.delayFeedback", sanitized.delayFeedback.toString())
        properties.setProperty("$key.effects.delayMix", sanitized.delayMix.toString())
        properties.setProperty("$key.effects.delayDamping", sanitized.delayDamping.toString())
        // Both lists are stored comma-joined by enum name, the same form that decodeEffects splits
        // and matches by name.
        properties.setProperty("$key.effects.order", sanitized.effectOrder.joinToString(",") { it.name })
        properties.setProperty("$key.effects.disabled", sanitized.disabledEffects.joinToString(",") { it.name })
        properties.setProperty("$key.effects.template", sanitized.templateId)
        properties.setProperty("$key.effects.octaveDirection", sanitized.octaveDirection.toString())
        properties.setProperty("$key.effects.octaveMix", sanitized.octaveMix.toString())
    }

    /**
     * Returns the default for a missing key or any value that toFloatOrNull cannot parse, so bad
     * numbers in these fields never fail a load.
     */
    private fun floatProperty(properties: Properties, key: String, default: Float): Float =
        properties.getProperty(key)?.toFloatOrNull() ?: default

    /**
     * An empty value counts as missing. The error names the key, for example "Project manifest is
     * missing clip.3.id", and is thrown as an IllegalStateException.
     */
    private fun required(properties: Properties, key: String): String =
        properties.getProperty(key)?.takeIf(String::isNotEmpty)
            ?: error("Project manifest is missing $key")

    private companion object {
        // This is the format that encode writes and the last case readProject matches.
        const val FORMAT_VERSION = "3"
        const val MANIFEST_SUFFIX = ".voice-project"
        // Letters, digits, underscore and hyphen, at least one of them. The empty string and any
        // id with a dot or slash are rejected.
        val SAFE_ID = Regex("[A-Za-z0-9_-]+")
    }
}
