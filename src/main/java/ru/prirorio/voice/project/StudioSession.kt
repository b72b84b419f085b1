/*
 * Keeps one editable multi-track audio and video project in memory and routes every change through
 * one path. Each public edit builds a new immutable StudioProject copy and hands it to
 * applyProject. That method renumbers track order, reconciles the video mosaic and the crossfades,
 * stamps the update time, saves through the repository when asked, records undo and refreshes the
 * cached project list, which is kept sorted by update time, newest first. An edit made with
 * persistNow false opens a pending undo snapshot, and the next saving edit or flush commits it, so
 * a run of unsaved edits undoes as one step. Every lookup and validation reads currentProject, so
 * each call sees the state the previous call left, and the class has no locking of its own.
 */
package ru.prirorio.voice.project

import java.io.File
import java.util.UUID
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.export.ExportFinalizationSettings
import ru.prirorio.voice.pad.PadChord
import ru.prirorio.voice.pad.PadSettings
import ru.prirorio.voice.pad.ProjectTempo

/**
 * nowEpochMillis and nextId are injected so that time stamps and generated ids can be controlled.
 * Every generated id is used behind a prefix such as "source-", "track-", "take-" or "link-".
 */
class StudioSession(
    private val repository: FileProjectRepository,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val nextId: () -> String = { UUID.randomUUID().toString() },
) {
    // Read from the repository only here; after that it is kept in step by hand on every save,
    // rename, delete, restore and cleanup, and re-sorted newest-updated first.
    private var projectCache: List<StudioProject> = repository.loadAll()

    // Project snapshots taken before each committed edit, oldest first, capped at MAX_UNDO_ENTRIES
    // by pushUndo.
    private val undoHistory = ArrayDeque<UndoEntry>()
    // Snapshot taken before the first unsaved edit of a run; later unsaved edits keep it instead
    // of replacing it, so undo returns to the state before the whole run.
    private var pendingUndoEntry: UndoEntry? = null
    // What undo took back, newest last, until the next edit.
    private val redoHistory = ArrayDeque<UndoEntry>()

    // Set in init, and afterwards replaced only by applyProject, restore and the project create,
    // select, rename, delete and cleanup methods.
    var currentProject: StudioProject
        private set

    var selectedClipId: String? = null
        private set

    // Alias kept for callers that speak of takes; it is the same value as selectedClipId.
    val selectedTakeId: String? get() = selectedClipId

    val projects: List<StudioProject> get() = projectCache
    // Reads the repository on every call; the trash is not cached.
    fun getTrashProjects(): List<TrashedProject> = repository.loadTrash()

    // Counts the pending snapshot too, so undo is offered after unsaved edits that flush has not
    // yet committed.
    val canUndo: Boolean get() =
        pendingUndoEntry != null || undoHistory.isNotEmpty()

    val canRedo: Boolean get() = redoHistory.isNotEmpty()

    init {
        // If the repository holds no projects, a default project is created and saved at once, so
        // currentProject is never left unset.
        currentProject = projectCache.firstOrNull() ?:
            emptyProject("project-${nextId()}", DEFAULT_PROJECT_NAME).also {
                projectCache = listOf(it)
                repository.save(it)
            }
        // The selection starts on the last clip in the list, or null when the project has no
        // clips.
        selectedClipId = currentProject.clips.lastOrNull()?.id
    }

    // Falls back to the last clip when the selection is null or names a clip that no longer
    // exists, so it is null only for a project with no clips.
    val currentClip: StudioClip? get() =
        currentProject.clips.firstOrNull { it.id == selectedClipId }
            ?: currentProject.clips.lastOrNull()

    // Throws through requireTrack if the clip's trackId is missing from the project.
    val currentTrack: StudioTrack? get() =
        currentClip?.let { clip -> requireTrack(clip.trackId) }

    val currentSource: MediaSource? get() =
        currentClip?.let { clip -> requireSource(clip.sourceId) }

    val currentTake: StudioTake? get() =
        currentClip?.let(::resolve)

    // For a non-audio clip, this first looks for an audio clip in the same link group, then for
    // any audio clip anywhere in the project cut from the same source. It gives null when neither
    // exists.
    val currentAudioTake: StudioTake? get() =
        currentClip?.let { clip ->
            if (clip.mediaKind == ClipMediaKind.AUDIO) resolve(clip)
            else (
                linkedClips(clip).firstOrNull { it.mediaKind == ClipMediaKind.AUDIO }
                    ?: currentProject.clips.firstOrNull {
                        it.sourceId == clip.sourceId && it.mediaKind == ClipMediaKind.AUDIO
                    }
                )?.let(::resolve)
        }

    // Adds a recorded or imported file as a new source with one audio clip, plus a linked video
    // clip when videoFile is given. For each kind it reuses the empty track with the lowest order
    // before it creates a track, and it selects the new clip, preferring the video clip.
    fun addTake(
        audioFile: File,
        videoFile: File?,
        durationMillis: Long,
        offsetMillis: Long = 0L,
    ): StudioTake {
        require(durationMillis > 0)
        val baseId = nextId()
        // Guards against a generated id clashing with an existing source: if nextId gives "abc"
        // and "source-abc" exists among 3 sources, the id becomes "abc-3".
        val id = if (currentProject.sources.any { it.id == "source-$baseId" }) {
            "$baseId-${currentProject.sources.size}"
        } else baseId
        val source = MediaSource(
            id = "source-$id",
            audioPath = audioFile.path,
            videoPath = videoFile?.path,
            durationMillis = durationMillis,
            createdAtEpochMillis = nowEpochMillis(),
        )
        // A track counts as occupied once any clip sits on it, so only completely empty tracks are
        // reused.
        val occupiedTrackIds = currentProject.clips.mapTo(mutableSetOf(), StudioClip::trackId)
        val freeVideoTrack = if (videoFile != null) {
            currentProject.tracks
                .filter { it.kind == TrackKind.VIDEO && it.id !in occupiedTrackIds }
                .minByOrNull(StudioTrack::order)
        } else null
        val videoTrack = if (videoFile != null) {
            // A new track gets order tracks.size, past every existing track; applyProject later
            // renumbers order densely.
            freeVideoTrack
                ?: StudioTrack(
                    id = "track-$id",
                    name = "Видео ${currentProject.tracks.count { it.kind == TrackKind.VIDEO } + 1}",
                    kind = TrackKind.VIDEO,
                    order = currentProject.tracks.size,
                    colorArgb = nextTrackColor(),
                )
        } else null
        // Pad tracks are excluded because they accept only synthesized chord clips, not file
        // audio.
        val freeAudioTrack = currentProject.tracks
            .filter { it.kind == TrackKind.AUDIO && it.pad == null && it.id !in occupiedTrackIds }
            .minByOrNull(StudioTrack::order)
        // When a video track exists, the new audio track's order is one past tracks.size, and
        // applyProject closes any gap. Its colour excludes the new video track's colour because
        // that track is not in currentProject yet, so nextTrackColor cannot see it otherwise.
        val audioTrack = freeAudioTrack
            ?: StudioTrack(
                id = if (videoTrack == null) "track-$id" else "track-$id-audio",
                name = "Звук ${currentProject.tracks.count { it.kind == TrackKind.AUDIO } + 1}",
                kind = TrackKind.AUDIO,
                gain = DEFAULT_TAKE_GAIN,
                order = currentProject.tracks.size + if (videoTrack == null) 0 else 1,
                colorArgb = nextTrackColor(listOfNotNull(videoTrack?.colorArgb)),
            )
        // The two clips share this group id only when a video file exists, so moves, trims and
        // speed changes keep them together.
        val groupId = videoFile?.let { "link-$id" }
        val videoClip = videoTrack?.let { track ->
            StudioClip(
                id = "take-$id",
                sourceId = source.id,
                trackId = track.id,
                trimStartMillis = 0L,
                trimEndMillis = durationMillis,
                offsetMillis = offsetMillis,
                mediaKind = ClipMediaKind.VIDEO,
                linkGroupId = groupId,
            )
        }
        val audioClip = StudioClip(
            id = if (videoClip == null) "take-$id" else "take-$id-audio",
            sourceId = source.id,
            trackId = audioTrack.id,
            trimStartMillis = 0L,
            trimEndMillis = durationMillis,
            offsetMillis = offsetMillis,
            mediaKind = ClipMediaKind.AUDIO,
            linkGroupId = groupId,
        )
        // Only tracks built in this call are appended; reused free tracks are already in the list.
        persist(
            currentProject.copy(
                sources = currentProject.sources + source,
                tracks = currentProject.tracks + listOfNotNull(videoTrack.takeIf { freeVideoTrack == null }, audioTrack.takeIf { freeAudioTrack == null }),
                clips = currentProject.clips + listOfNotNull(videoClip, audioClip),
            ),
        )
        val selected = videoClip ?: audioClip
        selectedClipId = selected.id
        return resolve(selected)
    }

    // Places a take on tracks chosen before recording began, usually by ensureRecordingTracks, and
    // creates no tracks itself. For audio-only takes it moves the audio earlier to cancel overdub
    // latency.
    fun addRecordedTake(
        target: RecordingTarget,
        audioFile: File,
        videoFile: File?,
        durationMillis: Long,
        offsetMillis: Long = 0L,
        overdubLatencyMillis: Long = 0L,
    ): StudioTake {
        require(durationMillis > 0)
        // check throws IllegalStateException when another project became current between planning
        // the recording and finishing it.
        check(currentProject.id == target.projectId) { "Проект изменился во время записи" }
        val audioTrack = requireTrack(target.tracks.audioTrackId)
        require(audioTrack.kind == TrackKind.AUDIO && audioTrack.pad == null) {
            "Выбранная дорожка не принимает файловое аудио"
        }
        val videoTrack = target.tracks.videoTrackId?.let(::requireTrack)
        // A video file demands a video track and vice versa; a mismatch in either direction is
        // rejected.
        require((videoFile == null) == (videoTrack == null)) { "Состав дорожек не соответствует режиму записи" }
        require(videoTrack == null || videoTrack.kind == TrackKind.VIDEO) {
            "Выбранная дорожка не принимает видео"
        }
        val baseId = nextId()
        val id = if (currentProject.sources.any { it.id == "source-$baseId" }) {
            "$baseId-${currentProject.sources.size}"
        } else baseId
        val source = MediaSource(
            id = "source-$id",
            audioPath = audioFile.path,
            videoPath = videoFile?.path,
            durationMillis = durationMillis,
            createdAtEpochMillis = nowEpochMillis(),
        )
        val groupId = videoFile?.let { "link-$id" }
        val videoClip = videoTrack?.let { track ->
            StudioClip(
                id = "take-$id",
                sourceId = source.id,
                trackId = track.id,
                trimStartMillis = 0L,
                trimEndMillis = durationMillis,
                offsetMillis = offsetMillis,
                mediaKind = ClipMediaKind.VIDEO,
                linkGroupId = groupId,
            )
        }
        // Audio-only overdubs are shifted earlier by the latency; a start before zero is trimmed from the source.
        val latencyCompensation = if (videoFile == null) {
            // Latency is capped at durationMillis - 1 so at least 1 ms of audio stays; a negative
            // latency becomes 0.
            overdubLatencyMillis.coerceIn(0L, (durationMillis - 1L).coerceAtLeast(0L))
        } else 0L
        // Example: with offset 500, latency 120 and duration 10000, the audio starts at 380 with
        // no trim. With offset 50 the raw start is -70, so 70 ms are trimmed from the source and
        // the clip starts at 0.
        val rawAudioStart = offsetMillis - latencyCompensation
        val trimStart = (-rawAudioStart).coerceAtLeast(0L)
        val audioClip = StudioClip(
            id = if (videoClip == null) "take-$id" else "take-$id-audio",
            sourceId = source.id,
            trackId = audioTrack.id,
            trimStartMillis = trimStart,
            trimEndMillis = durationMillis,
            offsetMillis = rawAudioStart.coerceAtLeast(0L),
            mediaKind = ClipMediaKind.AUDIO,
            linkGroupId = groupId,
        )
        persist(
            currentProject.copy(
                sources = currentProject.sources + source,
                clips = currentProject.clips + listOfNotNull(videoClip, audioClip),
            ),
        )
        val selected = videoClip ?: audioClip
        selectedClipId = selected.id
        return resolve(selected)
    }

    // Returns an empty, non-Pad track of each needed kind, with the lowest order first. Any
    // missing track is made through createEmptyTrack, which saves at once, so each created track
    // is its own undo step; the video track is made before the audio track.
    fun ensureRecordingTracks(withVideo: Boolean): RecordingTrackPlan {
        val occupied = currentProject.clips.mapTo(mutableSetOf(), StudioClip::trackId)
        fun empty(kind: TrackKind): StudioTrack? = currentProject.tracks
            .filter { it.kind == kind && it.pad == null && it.id !in occupied }
            .minByOrNull(StudioTrack::order)
        val videoTrackId = if (withVideo) (empty(TrackKind.VIDEO) ?: createEmptyTrack(TrackKind.VIDEO)).id else null
        val audioTrackId = (empty(TrackKind.AUDIO) ?: createEmptyTrack(TrackKind.AUDIO)).id
        return RecordingTrackPlan(videoTrackId = videoTrackId, audioTrackId = audioTrackId)
    }

    // Adds a video-only clip for a file whose audio is handled elsewhere. The clip has no link
    // group, its offset is clamped to zero or later, and the selection is left as it was.
    fun addVideoCompanion(
        audioFile: File,
        videoFile: File,
        durationMillis: Long,
        offsetMillis: Long,
    ): StudioTake {
        require(durationMillis > 0)
        val id = nextId()
        val source = MediaSource(
            id = "source-$id",
            audioPath = audioFile.path,
            videoPath = videoFile.path,
            durationMillis = durationMillis,
            createdAtEpochMillis = nowEpochMillis(),
        )
        val occupied = currentProject.clips.mapTo(mutableSetOf(), StudioClip::trackId)
        // Reuses the empty video track with the lowest order before it creates one.
        val freeTrack = currentProject.tracks
            .filter { it.kind == TrackKind.VIDEO && it.id !in occupied }
            .minByOrNull(StudioTrack::order)
        val track = freeTrack
            ?: StudioTrack(
                id = "track-$id",
                name = "Видео ${currentProject.tracks.count { it.kind == TrackKind.VIDEO } + 1}",
                kind = TrackKind.VIDEO,
                order = currentProject.tracks.size,
                colorArgb = nextTrackColor(),
            )
        val clip = StudioClip(
            id = "take-$id",
            sourceId = source.id,
            trackId = track.id,
            trimStartMillis = 0L,
            trimEndMillis = durationMillis,
            offsetMillis = offsetMillis.coerceAtLeast(0L),
            mediaKind = ClipMediaKind.VIDEO,
        )
        persist(
            currentProject.copy(
                sources = currentProject.sources + source,
                tracks = currentProject.tracks + listOfNotNull(track.takeIf { freeTrack == null }),
                clips = currentProject.clips + clip,
            ),
        )
        return resolve(clip)
    }

    fun setVideoLayout(layout: VideoLayout) {
        persist(currentProject.copy(videoLayout = layout))
    }

    // The track is read back after applyProject because renumbering may have changed its order.
    fun createPadTrack(settings: PadSettings = PadSettings()): StudioTrack {
        val track = newPadTrack(settings)
        persist(currentProject.copy(tracks = currentProject.tracks + track))
        return requireTrack(track.id)
    }

    // Adds one synthesized chord clip with its own source. newPadChord checks the bounds, and
    // requireNoOverlap lets the chord overlap at most one clip on the Pad track.
    fun addPadChord(
        trackId: String,
        chord: PadChord,
        offsetMillis: Long,
        durationMillis: Long,
    ): StudioTake {
        requirePadTrack(trackId)
        val (source, clip) = newPadChord(
            trackId, chord, offsetMillis, durationMillis, currentProject.sources, currentProject.clips,
        )
        requireNoOverlap(clip, trackId)
        persist(currentProject.copy(sources = currentProject.sources + source, clips = currentProject.clips + clip))
        selectedClipId = clip.id
        return resolve(clip)
    }

    // Only the chord changes; position and length stay the same, so no overlap check is needed.
    fun updatePadChord(clipId: String, chord: PadChord): StudioTake {
        requireNotNull(requireClip(clipId).pad) { "Выберите аккорд Pad" }
        updateClip(clipId) { it.copy(pad = chord) }
        return resolvedTake(clipId)
    }

    fun updatePadSettings(trackId: String, settings: PadSettings): StudioTrack {
        requirePadTrack(trackId)
        updateTrack(trackId) { it.copy(pad = settings) }
        return requireTrack(trackId)
    }

    // A null tempo clears the project tempo.
    fun setProjectTempo(tempo: ProjectTempo?) {
        persist(currentProject.copy(tempo = tempo))
    }

    // Creates a Pad track and all its chords in one persist, so the whole sequence is a single
    // undo step. A null tempo keeps the project's current tempo, and the selection goes to the
    // last chord, or null when chords is empty.
    fun addPadSequence(
        chords: List<Triple<Long, Long, PadChord>>,
        settings: PadSettings = PadSettings(),
        tempo: ProjectTempo? = null,
    ): StudioTrack {
        val track = newPadTrack(settings)
        val nextProject = withPadSequence(
            currentProject.copy(tracks = currentProject.tracks + track),
            track.id,
            chords,
            tempo,
        )
        persist(nextProject)
        selectedClipId = nextProject.clips.lastOrNull { it.trackId == track.id }?.id
        return requireTrack(track.id)
    }

    // Adds chords to an existing Pad track and keeps its current clips. Anchored chords in the
    // request must not overlap anchored clips already on the track. Example: an anchor at
    // 1000..3000 rejects a new anchored chord at 2500 lasting 1000, while one at 3000 passes
    // because the spans are half-open.
    fun insertPadSequence(
        trackId: String,
        chords: List<Triple<Long, Long, PadChord>>,
    ): StudioTrack {
        requirePadTrack(trackId)
        require(chords.isNotEmpty()) { "Добавьте хотя бы один аккорд" }
        val anchored = currentProject.clips.filter { it.trackId == trackId && it.pad?.anchored == true }
        // Bounds are checked here before offset + duration is computed, because that sum could
        // overflow for values withPadSequence has not yet checked.
        chords.filter { it.third.anchored }.forEach { (offset, duration, _) ->
            require(offset >= 0L && duration in 1L..86_400_000L && offset <= Long.MAX_VALUE - duration) {
                "Недопустимые границы аккорда Pad"
            }
            anchored.firstOrNull { anchor ->
                offset < anchor.endOnTimeline &&
                    anchor.offsetMillis < offset + duration
            }?.let {
                throw IllegalArgumentException("Здесь уже есть ручной аккорд. Переместите курсор на свободное место.")
            }
        }
        val nextProject = withPadSequence(currentProject, trackId, chords, null)
        persist(nextProject)
        // chords is non-empty and withPadSequence adds one clip per chord, so the track holds at
        // least one clip and last finds it.
        selectedClipId = nextProject.clips.last { it.trackId == trackId }.id
        return requireTrack(trackId)
    }

    // Removes every clip on the Pad track and rebuilds it from chords. An earlier anchored clip
    // whose offset, duration and chord all match a requested chord is put back as it was, keeping
    // its id. The sources of removed clips stay in the project until
    // finalizeUnusedMediaReferences.
    fun replacePadSequence(
        trackId: String,
        chords: List<Triple<Long, Long, PadChord>>,
        tempo: ProjectTempo? = null,
    ): StudioTrack {
        requirePadTrack(trackId)
        val anchored = currentProject.clips.filter { it.trackId == trackId && it.pad?.anchored == true }
        val nextProject = withPadSequence(
            currentProject.copy(clips = currentProject.clips.filterNot { it.trackId == trackId }),
            trackId,
            chords,
            tempo,
            anchored,
        )
        persist(nextProject)
        selectedClipId = nextProject.clips.lastOrNull { it.trackId == trackId }?.id
        return requireTrack(trackId)
    }

    private fun requirePadTrack(trackId: String): StudioTrack {
        val track = requireTrack(trackId)
        require(track.kind == TrackKind.AUDIO && track.pad != null) { "Выберите дорожку Pad" }
        return track
    }

    // Pad tracks start at gain 1, not DEFAULT_TAKE_GAIN, and the number in the name counts
    // existing Pad tracks.
    private fun newPadTrack(settings: PadSettings) = StudioTrack(
        id = uniquePadId("track", currentProject.tracks.mapTo(mutableListOf(), StudioTrack::id)),
        name = "Pad ${currentProject.tracks.count { it.pad != null } + 1}",
        kind = TrackKind.AUDIO,
        gain = 1f,
        order = currentProject.tracks.size,
        colorArgb = nextTrackColor(),
        pad = settings,
    )

    // Adds a numeric suffix until the id is unused: if "track-x" is taken it tries "track-x-1",
    // then "track-x-2".
    private fun uniquePadId(prefix: String, existing: Collection<String>): String {
        val base = "$prefix-${nextId()}"
        var id = base
        var suffix = 1
        while (id in existing) id = "$base-${suffix++}"
        return id
    }

    private fun newPadChord(
        trackId: String,
        chord: PadChord,
        offsetMillis: Long,
        durationMillis: Long,
        sources: List<MediaSource>,
        clips: List<StudioClip>,
    ): Pair<MediaSource, StudioClip> {
        require(offsetMillis >= 0L && durationMillis in 1L..86_400_000L && offsetMillis <= Long.MAX_VALUE - durationMillis) {
            "Недопустимые границы аккорда Pad"
        }
        val sourceId = uniquePadId("source", sources.mapTo(mutableListOf(), MediaSource::id))
        val source = MediaSource(
            id = sourceId,
            audioPath = "pad://$sourceId",
            videoPath = null,
            durationMillis = durationMillis,
            createdAtEpochMillis = nowEpochMillis(),
        )
        val clip = StudioClip(
            id = uniquePadId("take", clips.mapTo(mutableListOf(), StudioClip::id)),
            sourceId = source.id,
            trackId = trackId,
            trimStartMillis = 0L,
            trimEndMillis = durationMillis,
            offsetMillis = offsetMillis,
            pad = chord,
        )
        return source to clip
    }

    // Validates every chord, then places them in the given order on trackId. Each chord either
    // takes back a matching anchor or becomes a new source and clip, and each placement may
    // overlap at most one clip already on the track, including chords placed earlier in this call.
    // The tempo replaces the project's tempo only when it is not null.
    private fun withPadSequence(
        project: StudioProject,
        trackId: String,
        chords: List<Triple<Long, Long, PadChord>>,
        tempo: ProjectTempo?,
        anchors: List<StudioClip> = emptyList(),
    ): StudioProject {
        // Caps one sequence at 10,000 chords.
        require(chords.size <= 10_000) { "Слишком много аккордов Pad" }
        chords.forEach { (offset, duration, _) ->
            require(offset >= 0L && duration in 1L..86_400_000L && offset <= Long.MAX_VALUE - duration) {
                "Недопустимые границы аккорда Pad"
            }
        }
        // Anchored chords are sorted by start and checked pairwise: (0,1000) then (1000,500) pass,
        // while (0,1000) then (900,200) are rejected.
        chords.filter { it.third.anchored }.sortedBy { it.first }.zipWithNext().forEach { (a, b) ->
            require(a.first + a.second <= b.first) { "Закреплённые аккорды Pad пересекаются" }
        }
        val sources = project.sources.toMutableList()
        val allClips = project.clips.toMutableList()
        val remainingAnchors = anchors.toMutableList()
        chords.forEach { (offset, duration, chord) ->
            val anchor = remainingAnchors.firstOrNull {
                it.offsetMillis == offset && it.playbackDurationMillis == duration && it.pad == chord
            }
            val clip = if (anchor != null) {
                remainingAnchors.remove(anchor)
                anchor
            } else {
                // Unused anchors were already removed from project.clips but still hold their ids,
                // so they are passed along for the uniqueness check.
                val created = newPadChord(trackId, chord, offset, duration, sources, allClips + remainingAnchors)
                sources += created.first
                created.second
            }
            // One overlapping clip is allowed, which forms a crossfade; a second one is rejected.
            require(
                allClips.count { existing ->
                    existing.trackId == trackId &&
                        clip.offsetMillis < existing.endOnTimeline &&
                        existing.offsetMillis < clip.endOnTimeline
                } <= 1,
            ) { "На дорожке в этом месте уже есть два клипа" }
            allClips += clip
        }
        return project.copy(sources = sources, clips = allClips, tempo = tempo ?: project.tempo)
    }

    // The result of MosaicGeometry.resolve is discarded; the call runs before the project changes,
    // so anything it throws leaves the project untouched.
    fun updateMosaic(mosaic: VideoMosaic?, persistNow: Boolean = true) {
        mosaic?.let(MosaicGeometry::resolve)
        applyProject(currentProject.copy(mosaic = mosaic), persistNow)
    }

    fun updateVideoOptions(options: VideoOptions) = applyProject(currentProject.copy(videoOptions = options), persistNow = true)

    // MediaImportPlacement decides the tracks and positions, next to the current clip's track when
    // one is selected; the selection then goes to the last clip of the whole project.
    fun importMedia(sources: List<MediaSource>, placement: ImportPlacement) {
        val nextProject = MediaImportPlacement.apply(
            project = currentProject,
            imported = sources,
            placement = placement,
            selectedTrackId = currentClip?.trackId,
            nextId = nextId,
        )
        persist(nextProject)
        selectedClipId = nextProject.clips.lastOrNull()?.id
    }

    fun trimTake(takeId: String, startMillis: Long, endMillis: Long) =
        trimClip(takeId, startMillis, endMillis)

    fun trimClip(clipId: String, startMillis: Long, endMillis: Long): StudioTake {
        val clip = requireClip(clipId)
        return trimAndMoveClip(clipId, startMillis, endMillis, clip.offsetMillis)
    }

    // Applies the new trim edges and offset to the clip, and shifts every linked clip by the same
    // deltas. Example: a clip trimmed 1000..5000 at offset 2000 changed to 1500..5000 at 2500
    // moves a linked clip's trim start and offset 500 later. Only image and Pad clips may run past
    // their source's length; for those the source is then lengthened.
    fun trimAndMoveClip(
        clipId: String,
        startMillis: Long,
        endMillis: Long,
        offsetMillis: Long,
    ): StudioTake {
        val clip = requireClip(clipId)
        val source = requireSource(clip.sourceId)
        // The start must be zero or later and come strictly before the end, so an empty or
        // inverted trim is rejected.
        require(startMillis >= 0 && startMillis < endMillis)
        require(
            source.imagePath != null || clip.pad != null || endMillis <= source.durationMillis,
        )
        // The offset is clamped only for the edited clip; linked clips move by the clamped delta.
        val safeOffset = offsetMillis.coerceAtLeast(0L)
        val linked = linkedClips(clip)
        val targets = (linked + clip).associate { target ->
            target.id to target.copy(
                trimStartMillis = target.trimStartMillis + startMillis - clip.trimStartMillis,
                trimEndMillis = target.trimEndMillis + endMillis - clip.trimEndMillis,
                offsetMillis = target.offsetMillis + safeOffset - clip.offsetMillis,
            )
        }
        targets.values.forEach { target ->
            val targetSource = requireSource(target.sourceId)
            require(
                targetSource.imagePath != null ||
                    target.pad != null ||
                    target.trimEndMillis <= targetSource.durationMillis,
            ) { "Граница связанного клипа вышла за исходный файл" }
            requireNoOverlap(target, target.trackId)
        }
        // Lengthens the source only when it is an image or Pad source; file sources keep their
        // duration.
        val nextSources = extendedImageSource(source, endMillis)
        persist(
            currentProject.copy(
                sources = nextSources,
                clips = currentProject.clips.map { targets[it.id] ?: it },
            ),
        )
        return resolvedTake(clipId)
    }

    // Denoised renders live on the track and are keyed by source, so every clip of that source on
    // the track uses the render. An earlier render for the source is dropped first, because
    // StudioTrack allows only one per sourceId.
    fun attachDenoisedAudio(takeId: String, denoisedFile: File, strength: Float): StudioTake {
        val clip = requireClip(takeId)
        require(clip.pad == null) { "Pad не использует файлы шумоподавления" }
        require(strength in 0f..1f)
        updateTrack(clip.trackId) { track ->
            val renders = track.audioRenders.filterNot { it.sourceId == clip.sourceId } +
                TrackAudioRender(
                    sourceId = clip.sourceId,
                    path = denoisedFile.path,
                    denoiseStrength = strength,
                    enabled = true,
                )
            track.copy(audioRenders = renders)
        }
        return resolvedTake(takeId)
    }

    // The require runs inside the transform, before applyProject, so a missing render throws and
    // nothing changes.
    fun setDenoisedAudioEnabled(takeId: String, enabled: Boolean): StudioTake {
        val clip = requireClip(takeId)
        updateTrack(clip.trackId) { track ->
            require(track.audioRenders.any { it.sourceId == clip.sourceId }) { "Take has no denoised audio" }
            track.copy(
                audioRenders = track.audioRenders.map {
                    if (it.sourceId == clip.sourceId) it.copy(enabled = enabled) else it
                },
            )
        }
        return resolvedTake(takeId)
    }

    fun moveTake(takeId: String, offsetMillis: Long): StudioTake =
        moveClip(takeId, requireClip(takeId).trackId, offsetMillis)

    // Moves a clip to trackId at a new offset and shifts its linked clips by the same amount on
    // their own tracks. Track and clip kinds are matched by enum name, and Pad clips may only sit
    // on Pad tracks. Example: moving from 3000 to 1000 gives a shift of -2000, so a linked clip at
    // 1500 would land at -500 and the move is rejected.
    fun moveClip(clipId: String, trackId: String, offsetMillis: Long): StudioTake {
        val clip = requireClip(clipId)
        val targetTrack = requireTrack(trackId)
        require(targetTrack.kind.name == clip.mediaKind.name) { "Несовместимый тип дорожки" }
        require((targetTrack.pad != null) == (clip.pad != null)) { "Pad и файловое аудио требуют разных дорожек" }
        val safeOffset = offsetMillis.coerceAtLeast(0L)
        val shift = safeOffset - clip.offsetMillis
        // The overlap checks run against the layout before the move, ignoring only the clip being
        // checked itself.
        requireNoOverlap(clip.copy(trackId = trackId, offsetMillis = safeOffset), trackId)
        val linked = linkedClips(clip)
        linked.forEach { target ->
            require(target.offsetMillis + shift >= 0) { "Связанный клип вышел бы за начало проекта" }
            requireNoOverlap(target.copy(offsetMillis = target.offsetMillis + shift), target.trackId)
        }
        val linkedIds = linked.mapTo(mutableSetOf(), StudioClip::id)
        val clips = currentProject.clips.map { candidate ->
            when {
                candidate.id == clipId -> candidate.copy(trackId = trackId, offsetMillis = safeOffset)
                candidate.id in linkedIds -> candidate.copy(offsetMillis = (candidate.offsetMillis + shift).coerceAtLeast(0L))
                else -> candidate
            }
        }
        persist(currentProject.copy(clips = clips))
        removeEmptyTracks()
        return resolvedTake(clipId)
    }

    // Clears the group id from every clip in the group; an unlinked clip returns without any
    // change.
    fun unlinkClip(clipId: String) {
        val groupId = requireClip(clipId).linkGroupId ?: return
        persist(
            currentProject.copy(
                clips = currentProject.clips.map { clip ->
                    if (clip.linkGroupId == groupId) clip.copy(linkGroupId = null) else clip
                },
            ),
        )
    }

    // Unlinked video may run up to 30 times as fast; linked clips and audio are limited to 0.5 to
    // 2 times. Every clip in the link group takes the same speed, and each is checked for overlaps
    // at that speed.
    fun setClipSpeed(clipId: String, speed: Float) {
        val clip = requireClip(clipId)
        require(clip.mediaKind != ClipMediaKind.IMAGE) { "У картинки меняется длительность, не скорость" }
        val max = if (clip.mediaKind == ClipMediaKind.VIDEO && clip.linkGroupId == null) 30f else 2f
        require(speed in 0.5f..max) { "Недопустимая скорость клипа" }
        val affected = linkedClips(clip) + clip
        affected.forEach { candidate ->
            requireNoOverlap(candidate.copy(speed = speed), candidate.trackId)
        }
        val ids = affected.mapTo(mutableSetOf(), StudioClip::id)
        persist(
            currentProject.copy(
                clips = currentProject.clips.map { if (it.id in ids) it.copy(speed = speed) else it },
            ),
        )
    }

    // Links one file-audio clip to one video clip. Both must be unlinked, share a speed of at most
    // 2 times and overlap in time.
    fun linkClips(audioClipId: String, videoClipId: String) {
        val audio = requireClip(audioClipId)
        val video = requireClip(videoClipId)
        require(audio.mediaKind == ClipMediaKind.AUDIO && video.mediaKind == ClipMediaKind.VIDEO)
        require(audio.pad == null) { "Pad нельзя закрепить за видео" }
        require(audio.linkGroupId == null && video.linkGroupId == null) {
            "Сначала открепите существующую связь"
        }
        require(audio.speed == video.speed && video.speed <= 2f) {
            "Перед закреплением задайте клипам одинаковую скорость (до 2×)"
        }
        require(
            audio.offsetMillis < video.endOnTimeline &&
                video.offsetMillis < audio.endOnTimeline,
        ) { "Клипы не пересекаются по времени" }
        val groupId = "link-${nextId()}"
        persist(
            currentProject.copy(
                clips = currentProject.clips.map { clip ->
                    if (clip.id == audioClipId || clip.id == videoClipId) {
                        clip.copy(linkGroupId = groupId)
                    } else clip
                },
            ),
        )
    }

    // Gain belongs to the track, so this changes every clip on the take's track.
    fun setTakeGain(takeId: String, gain: Float): StudioTake {
        setTrackGain(requireClip(takeId).trackId, gain)
        return resolvedTake(takeId)
    }

    // Clamped to 0..4, the same range StudioTrack's constructor accepts, so an out-of-range input
    // such as 6 becomes 4 instead of throwing.
    fun setTrackGain(trackId: String, gain: Float, persistNow: Boolean = true): StudioTrack {
        requireTrack(trackId)
        updateTrack(trackId, persistNow) { track ->
            track.copy(gain = gain.coerceIn(MIN_TRACK_GAIN, MAX_TRACK_GAIN))
        }
        return requireTrack(trackId)
    }

    // Clamps to -1000..1000 ms, so 1500 becomes 1000. When the clamped value equals the stored
    // one, applyProject is skipped and no undo entry is made; the clamped value is returned either
    // way.
    fun setAudioVideoOffsetMillis(
        offsetMillis: Long,
        persistNow: Boolean = true,
    ): Long {
        val clamped = offsetMillis.coerceIn(
            MIN_AUDIO_VIDEO_OFFSET_MILLIS,
            MAX_AUDIO_VIDEO_OFFSET_MILLIS,
        )
        if (currentProject.audioVideoOffsetMillis != clamped) {
            applyProject(
                currentProject.copy(audioVideoOffsetMillis = clamped),
                persistNow = persistNow,
            )
        }
        return clamped
    }

    // Sanitizes the settings against the project end, which is the latest clip end. A project with
    // no clips returns the stored settings and ignores the input.
    fun updateExportFinalization(
        settings: ExportFinalizationSettings,
        persistNow: Boolean = true,
    ): ExportFinalizationSettings {
        val end = currentProject.clips.maxOfOrNull { it.offsetMillis + it.playbackDurationMillis } ?: return currentProject.exportFinalization
        val value = settings.sanitizedForDuration(end)
        if (currentProject.exportFinalization != value) {
            applyProject(
                currentProject.copy(exportFinalization = value),
                persistNow = persistNow,
            )
        }
        return currentProject.exportFinalization
    }

    fun updateTakeEffects(
        takeId: String,
        settings: EffectSettings,
        persistNow: Boolean = true,
    ): StudioTake {
        // Effects belong to the track, so the whole track of the take is affected.
        updateTrackEffects(requireClip(takeId).trackId, settings, persistNow)
        return resolvedTake(takeId)
    }

    fun updateTrackEffects(
        trackId: String,
        settings: EffectSettings,
        persistNow: Boolean = true,
    ): StudioTrack {
        updateTrack(trackId, persistNow) { it.copy(effects = settings.sanitizedForCurrentTrackProcessing()) }
        return requireTrack(trackId)
    }

    // Only audio tracks have a channel mode; an unchanged mode skips applyProject, so no undo
    // entry is recorded.
    fun setTrackChannelMode(trackId: String, mode: TrackChannelMode): StudioTrack {
        require(requireTrack(trackId).kind == TrackKind.AUDIO) {
            "Каналы доступны только для аудиодорожки"
        }
        if (requireTrack(trackId).channelMode != mode) {
            updateTrack(trackId) { it.copy(channelMode = mode) }
        }
        return requireTrack(trackId)
    }

    // Only limiterInputGainDb is taken from settings; the rest of the master settings stay as they
    // are.
    fun updateMasterEffects(settings: EffectSettings, persistNow: Boolean = true): MasterSettings {
        applyProject(
            currentProject.copy(
                master = currentProject.master.copy(limiterInputGainDb = settings.limiterInputGainDb),
            ),
            persistNow = persistNow,
        )
        return currentProject.master
    }

    fun setMasterSocialLoudnessEnabled(enabled: Boolean): MasterSettings {
        if (currentProject.master.socialLoudnessEnabled != enabled) {
            applyProject(
                currentProject.copy(
                    master = currentProject.master.copy(socialLoudnessEnabled = enabled),
                ),
                true,
            )
        }
        return currentProject.master
    }

    fun setMasterEffectsEnabled(enabled: Boolean): MasterSettings =
        currentProject.master

    // Saves the current project and commits the pending undo snapshot. Until this runs, edits made
    // with persistNow false exist only in memory.
    fun flush() {
        repository.save(currentProject)
        pendingUndoEntry?.let(::pushUndo)
        pendingUndoEntry = null
    }

    // Takes back an unsaved run first, through the pending snapshot, and otherwise the newest
    // committed edit. The present state is pushed onto redo, and restore saves the result.
    fun undoLastEdit(): Boolean {
        val entry = pendingUndoEntry ?: undoHistory.removeLastOrNull() ?: return false
        pendingUndoEntry = null
        redoHistory.addLast(UndoEntry(currentProject, selectedClipId))
        restore(entry)
        return true
    }

    /** Puts back the last edit that undo took back; the state before it can be undone again. */
    fun redoLastEdit(): Boolean {
        val entry = redoHistory.removeLastOrNull() ?: return false
        // pushUndo skips this snapshot when it equals the newest entry, so redo does not create
        // duplicate undo steps.
        pushUndo(UndoEntry(currentProject, selectedClipId))
        restore(entry)
        return true
    }

    // Bypasses applyProject, so no undo entry is recorded and redo is not cleared. It restamps the
    // update time, keeps the saved selection only if that clip still exists and otherwise falls
    // back to the last clip, then saves right away.
    private fun restore(entry: UndoEntry) {
        val restored = entry.project.copy(updatedAtEpochMillis = nowEpochMillis())
        currentProject = restored
        selectedClipId = entry.selectedClipId.takeIf { id ->
            restored.clips.any { it.id == id }
        } ?: restored.clips.lastOrNull()?.id
        projectCache = (projectCache.filterNot { it.id == restored.id } + restored)
            .sortedByDescending { it.updatedAtEpochMillis }
        repository.save(restored)
    }

    fun renameTrack(trackId: String, name: String): StudioTrack {
        // The name is trimmed before its length is checked, so "  a  " is accepted as "a" and a
        // name of only spaces is rejected.
        val trimmed = name.trim()
        require(trimmed.length in 1..MAX_TRACK_NAME_LENGTH) {
            "Название дорожки должно содержать от 1 до $MAX_TRACK_NAME_LENGTH символов"
        }
        updateTrack(trackId) { it.copy(name = trimmed) }
        return requireTrack(trackId)
    }

    fun setTrackMuted(trackId: String, muted: Boolean): StudioTrack {
        updateTrack(trackId) { it.copy(muted = muted) }
        return requireTrack(trackId)
    }

    fun setTrackSolo(trackId: String, solo: Boolean): StudioTrack {
        updateTrack(trackId) { it.copy(solo = solo) }
        return requireTrack(trackId)
    }

    fun setTrackEffectsEnabled(trackId: String, enabled: Boolean): StudioTrack {
        updateTrack(trackId) { it.copy(effectsEnabled = enabled) }
        return requireTrack(trackId)
    }

    fun setTrackColor(trackId: String, colorArgb: Int): StudioTrack {
        updateTrack(trackId) { it.copy(colorArgb = colorArgb) }
        return requireTrack(trackId)
    }

    // A blank or missing name falls back to the kind's label plus one more than the number of
    // tracks of that kind. Audio tracks start at DEFAULT_TAKE_GAIN and other kinds at 1.
    fun createEmptyTrack(kind: TrackKind, name: String? = null): StudioTrack {
        val nameNumber = currentProject.tracks.count { it.kind == kind } + 1
        val track = StudioTrack(
            id = "track-${nextId()}",
            name = name?.trim()?.takeIf(String::isNotEmpty) ?: "${kind.label} $nameNumber",
            kind = kind,
            gain = if (kind == TrackKind.AUDIO) DEFAULT_TAKE_GAIN else 1f,
            order = currentProject.tracks.size,
            colorArgb = nextTrackColor(),
        )
        persist(currentProject.copy(tracks = currentProject.tracks + track))
        return requireTrack(track.id)
    }

    // orderedTrackIds must list every track of the reorder group exactly once; any missing, extra
    // or repeated id fails the size and set check.
    fun reorderTracks(kind: TrackKind, orderedTrackIds: List<String>) {
        val currentGroup = currentProject.tracks
            .filter { it.kind.sharesReorderGroup(kind) }
            .sortedBy(StudioTrack::order)
        require(
            orderedTrackIds.size == currentGroup.size &&
                orderedTrackIds.toSet() == currentGroup.mapTo(mutableSetOf(), StudioTrack::id),
        ) { "Порядок должен содержать все дорожки выбранной группы" }

        val reordered = orderedTrackIds.map { id -> currentGroup.first { it.id == id } }
        val others = currentProject.tracks
            .filterNot { it.kind.sharesReorderGroup(kind) }
            .sortedBy(StudioTrack::order)
        // A stable sort by kind group keeps each group's order as listed: the reordered group in
        // its new order, the other group in place; the union is then renumbered.
        val tracks = (reordered + others)
            .sortedBy { it.kind.groupOrder }
            .mapIndexed { index, track -> track.copy(order = index) }

        persist(currentProject.copy(tracks = tracks))
    }

    // The fade is capped at a fifth of the clip's playback length, so a 10,000 ms clip allows at
    // most 2,000 ms; a negative duration becomes 0.
    fun setClipFade(clipId: String, edge: FadeEdge, durationMillis: Long, curve: FadeCurve): StudioTake {
        val clip = requireClip(clipId)
        val safeDuration = durationMillis.coerceIn(0L, clip.playbackDurationMillis / 5L)
        updateClip(clipId) { candidate ->
            when (edge) {
                FadeEdge.IN -> candidate.copy(fadeInMillis = safeDuration, fadeInCurve = curve)
                FadeEdge.OUT -> candidate.copy(fadeOutMillis = safeDuration, fadeOutCurve = curve)
            }
        }
        return resolvedTake(clipId)
    }

    fun setClipNote(clipId: String, note: String): StudioTake {
        updateClip(clipId) { it.copy(note = note.trim()) }
        return resolvedTake(clipId)
    }

    // Crossfades are derived again on every edit; only the curve is chosen by the user, and it
    // survives because withReconciledCrossfades looks it up by the order-independent id.
    fun setCrossfadeCurve(firstClipId: String, secondClipId: String, curve: FadeCurve) {
        val id = crossfadeId(firstClipId, secondClipId)
        require(currentProject.crossfades.any { it.id == id }) { "Клипы не образуют кроссфейд" }
        persist(
            currentProject.copy(
                crossfades = currentProject.crossfades.map { crossfade ->
                    if (crossfade.id == id) crossfade.copy(curve = curve) else crossfade
                },
            ),
        )
    }

    // Clamps scale to 0.2..4 and offsets to -2..2. Rotation keeps its sign under %, so 370 becomes
    // 10 and -450 becomes -90.
    fun updateVideoTransform(
        takeId: String,
        scale: Float,
        rotationDegrees: Float,
        offsetXNormalized: Float,
        offsetYNormalized: Float,
        persistNow: Boolean = true,
    ): StudioTake = updateVideoTransform(
        takeId,
        requireClip(takeId).videoTransform.copy(
            scale = scale.coerceIn(MIN_VIDEO_SCALE, MAX_VIDEO_SCALE),
            rotationDegrees = rotationDegrees % DEGREES_IN_FULL_TURN,
            offsetXNormalized = offsetXNormalized.coerceIn(-FREE_VIDEO_OFFSET_LIMIT, FREE_VIDEO_OFFSET_LIMIT),
            offsetYNormalized = offsetYNormalized.coerceIn(-FREE_VIDEO_OFFSET_LIMIT, FREE_VIDEO_OFFSET_LIMIT),
        ),
        persistNow,
    )

    // Only clips whose source has a video or image path can take a transform.
    fun updateVideoTransform(
        clipId: String,
        transform: VideoLayerTransform,
        persistNow: Boolean = true,
    ): StudioTake {
        val clip = requireClip(clipId)
        val source = requireSource(clip.sourceId)
        require(source.videoPath != null || source.imagePath != null)
        updateClip(clipId, persistNow = persistNow) { it.copy(videoTransform = transform) }
        return resolvedTake(clipId)
    }

    fun updateVisualAdjustments(
        clipId: String,
        adjustments: VisualAdjustments,
        persistNow: Boolean = true,
    ): StudioTake {
        val clip = requireClip(clipId)
        require(clip.mediaKind == ClipMediaKind.VIDEO || clip.mediaKind == ClipMediaKind.IMAGE) {
            "Настройки изображения доступны только видео и картинкам"
        }
        updateClip(clipId, persistNow = persistNow) { it.copy(visualAdjustments = adjustments) }
        return resolvedTake(clipId)
    }

    // Places the clip above every clip in the project, audio clips included: with zIndex values 0
    // and 2 it gets 3, and a project with no clips gives 1.
    fun promoteVideoLayer(clipId: String): StudioTake {
        val clip = requireClip(clipId)
        val source = requireSource(clip.sourceId)
        require(source.videoPath != null || source.imagePath != null)
        val nextZIndex = (currentProject.clips.maxOfOrNull { it.videoTransform.zIndex } ?: 0) + 1
        return updateVideoTransform(clipId, clip.videoTransform.copy(zIndex = nextZIndex))
    }

    fun splitTakeAtTimeline(takeId: String, timelineMillis: Long) =
        splitClipAtTimeline(takeId, timelineMillis)

    // Splits at a timeline point into two clips with new ids: the left half keeps the offset, and
    // the right half starts at timelineMillis. Each half must keep at least 250 ms of source. A
    // single linked partner is split at the same point, with ids "<half>-linked" and a new group
    // per half.
    fun splitClipAtTimeline(clipId: String, timelineMillis: Long): Pair<StudioTake, StudioTake> {
        val clip = requireClip(clipId)
        val sourceMillis = clip.sourcePositionAt(timelineMillis)
        require(sourceMillis - clip.trimStartMillis >= 250L && clip.trimEndMillis - sourceMillis >= 250L) {
            "Поставьте курсор внутри выбранного клипа"
        }
        // singleOrNull gives null when the group has zero or several other members; the halves are
        // then unlinked, and those other members keep the old group id.
        val linked = linkedClips(clip).singleOrNull()
        val leftId = "take-${nextId()}"
        val rightId = "take-${nextId()}"
        val left = clip.copy(id = leftId, trimEndMillis = sourceMillis)
        val right = clip.copy(id = rightId, trimStartMillis = sourceMillis, offsetMillis = timelineMillis)
        val leftGroup = linked?.let { "link-$leftId" }
        val rightGroup = linked?.let { "link-$rightId" }
        val replacements = if (linked == null) {
            mapOf(
                clip.id to listOf(
                    left.copy(linkGroupId = null),
                    right.copy(linkGroupId = null),
                ),
            )
        } else {
            val linkedSourceMillis = linked.sourcePositionAt(timelineMillis)
            // The partner must also contain the split point strictly inside its trim.
            require(linkedSourceMillis > linked.trimStartMillis && linkedSourceMillis < linked.trimEndMillis)
            mapOf(
                clip.id to listOf(
                    left.copy(linkGroupId = leftGroup),
                    right.copy(linkGroupId = rightGroup),
                ),
                linked.id to listOf(
                    linked.copy(id = "$leftId-linked", trimEndMillis = linkedSourceMillis, linkGroupId = leftGroup),
                    linked.copy(id = "$rightId-linked", trimStartMillis = linkedSourceMillis, offsetMillis = timelineMillis, linkGroupId = rightGroup),
                ),
            )
        }
        persist(
            currentProject.copy(
                clips = currentProject.clips.flatMap { current -> replacements[current.id] ?: listOf(current) },
            ),
        )
        selectedClipId = rightId
        return resolve(left) to resolve(right)
    }

    fun selectTake(takeId: String) = selectClip(takeId)

    fun selectClip(clipId: String) {
        requireClip(clipId)
        selectedClipId = clipId
    }

    // A clip on a Pad track moves to a copy of that track, with new id, name, order and colour but
    // the same Pad settings, effects and gain. It is moved directly, without overlap or link
    // checks. Other clips get a plain track of the matching kind and move through moveClipToTrack,
    // which saves a second time, so there are two undo steps.
    fun createTrackForClip(clipId: String, name: String? = null): StudioTrack {
        val clip = requireClip(clipId)
        requireSource(clip.sourceId)
        val originalTrack = requireTrack(clip.trackId)
        originalTrack.pad?.let {
            val track = originalTrack.copy(
                id = uniquePadId("track", currentProject.tracks.mapTo(mutableListOf(), StudioTrack::id)),
                name = name ?: "Pad ${currentProject.tracks.count { it.pad != null } + 1}",
                order = currentProject.tracks.size,
                colorArgb = nextTrackColor(),
            )
            persist(
                currentProject.copy(
                    tracks = currentProject.tracks + track,
                    clips = currentProject.clips.map { candidate ->
                        if (candidate.id == clipId) candidate.copy(trackId = track.id) else candidate
                    },
                ),
            )
            return requireTrack(track.id)
        }
        // The track kind is found by the clip media kind's enum name.
        val kind = TrackKind.valueOf(clip.mediaKind.name)
        val track = StudioTrack(
            id = "track-${nextId()}",
            name = name ?: "${kind.label} ${currentProject.tracks.count { it.kind == kind } + 1}",
            kind = kind,
            gain = if (kind == TrackKind.AUDIO) DEFAULT_TAKE_GAIN else 1f,
            order = currentProject.tracks.size,
            colorArgb = nextTrackColor(),
        )
        persist(currentProject.copy(tracks = currentProject.tracks + track))
        moveClipToTrack(clipId, track.id, clip.offsetMillis)
        return track
    }

    fun moveClipToTrack(clipId: String, trackId: String, offsetMillis: Long): StudioTake {
        val clip = requireClip(clipId)
        require(requireTrack(trackId).kind.name == clip.mediaKind.name) { "Несовместимый тип дорожки" }
        return moveClip(clipId, trackId, offsetMillis)
    }

    // Deleting an audio clip removes its whole link group; a video clip takes its group along only
    // when deleteLinkedAudio is set. Any survivors of the group lose their link, and the selection
    // moves to the last remaining clip only when the selected clip was removed.
    fun deleteClip(clipId: String, deleteLinkedAudio: Boolean = false) {
        val clip = requireClip(clipId)
        val affected = currentProject.clips.filter { candidate ->
            candidate.id == clipId ||
                (
                    (clip.mediaKind == ClipMediaKind.AUDIO || deleteLinkedAudio) &&
                    clip.linkGroupId != null &&
                    candidate.linkGroupId == clip.linkGroupId
                    )
        }
        val affectedIds = affected.mapTo(mutableSetOf(), StudioClip::id)
        val clips = currentProject.clips
            .filterNot { it.id in affectedIds }
            .map { candidate ->
                if (clip.linkGroupId != null && candidate.linkGroupId == clip.linkGroupId) {
                    candidate.copy(linkGroupId = null)
                } else candidate
            }
        val survivorIds = clips.mapTo(mutableSetOf(), StudioClip::id)
        persist(
            currentProject.copy(
                clips = clips,
                crossfades = currentProject.crossfades.filter {
                    it.firstClipId in survivorIds && it.secondClipId in survivorIds
                },
            ),
        )
        if (selectedClipId in affectedIds) selectedClipId = clips.lastOrNull()?.id
    }

    // The copy is placed right after the original's end, unlinked, and must pass the overlap rule
    // on the same track.
    fun duplicateClip(clipId: String): StudioTake {
        val original = requireClip(clipId)
        val clip = original.copy(
            id = "take-${nextId()}",
            offsetMillis = original.endOnTimeline,
            linkGroupId = null,
        )
        requireNoOverlap(clip, clip.trackId)
        persist(currentProject.copy(clips = currentProject.clips + clip))
        selectedClipId = clip.id
        return resolve(clip)
    }

    // Saves directly without applyProject and clears undo, because the history belongs to the
    // previous project.
    fun createProject(name: String): StudioProject {
        val project = emptyProject("project-${nextId()}", validateProjectName(name))
        repository.save(project)
        projectCache = (projectCache.filterNot { it.id == project.id } + project)
            .sortedByDescending { it.updatedAtEpochMillis }
        currentProject = project
        selectedClipId = null
        clearUndoHistory()
        return project
    }

    // Switches to the cached copy without reading the repository again, selects its last clip and
    // clears undo.
    fun selectProject(projectId: String): StudioProject {
        currentProject = projectCache.firstOrNull { it.id == projectId }
            ?: error("Project does not exist")
        selectedClipId = currentProject.clips.lastOrNull()?.id
        clearUndoHistory()
        return currentProject
    }

    fun renameCurrentProject(name: String): StudioProject =
        renameProject(currentProject.id, name)

    fun deleteCurrentProject(): StudioProject =
        deleteProject(currentProject.id)

    // Works on any cached project, not only the current one, and bypasses undo. The new update
    // time moves the project to the front of the cache.
    fun renameProject(projectId: String, name: String): StudioProject {
        val existing = projectCache.firstOrNull { it.id == projectId }
            ?: error("Project does not exist")
        val renamed = existing.copy(
            name = validateProjectName(name),
            updatedAtEpochMillis = nowEpochMillis(),
        )
        repository.save(renamed)
        projectCache = projectCache
            .map { if (it.id == projectId) renamed else it }
            .sortedByDescending { it.updatedAtEpochMillis }
        if (currentProject.id == projectId) currentProject = renamed
        return renamed
    }

    // Moves the project to trash. When it was the current one, the session switches to the
    // newest-updated remaining project, or creates and saves a default project when none remains.
    fun deleteProject(projectId: String): StudioProject {
        check(projectCache.any { it.id == projectId }) { "Project does not exist" }
        repository.moveToTrash(projectId, nowEpochMillis())
        projectCache = projectCache.filterNot { it.id == projectId }
        if (currentProject.id != projectId) return currentProject
        currentProject = projectCache.firstOrNull() ?: emptyProject(
            "project-${nextId()}",
            DEFAULT_PROJECT_NAME,
        ).also {
            repository.save(it)
            projectCache = listOf(it)
        }
        selectedClipId = currentProject.clips.lastOrNull()?.id
        clearUndoHistory()
        return currentProject
    }

    // Adds the restored project to the cache without making it current.
    fun restoreProject(projectId: String): StudioProject {
        val restored = repository.restoreFromTrash(projectId)
        projectCache = (projectCache + restored)
            .sortedByDescending { it.updatedAtEpochMillis }
        return restored
    }

    fun permanentlyDeleteTrashedProject(projectId: String): TrashedProject =
        repository.permanentlyDeleteFromTrash(projectId)

    // Drops every source that no clip and no track render refers to, in every cached project, and
    // saves only the projects that changed. Update times are not restamped, so the cache order
    // stays the same. Undo is cleared, so no snapshot holding the dropped sources can be restored.
    fun finalizeUnusedMediaReferences() {
        val cleaned = projectCache.map { project ->
            val sourceIds = buildSet {
                project.clips.forEach { add(it.sourceId) }
                project.tracks.flatMap(StudioTrack::audioRenders).forEach { add(it.sourceId) }
            }
            project.copy(sources = project.sources.filter { it.id in sourceIds })
        }
        // zip pairs entries correctly because cleaned was mapped from projectCache in the same
        // order.
        cleaned.zip(projectCache).forEach { (next, previous) ->
            if (next != previous) repository.save(next)
        }
        projectCache = cleaned.sortedByDescending { it.updatedAtEpochMillis }
        currentProject = projectCache.first { it.id == currentProject.id }
        clearUndoHistory()
    }

    // Removes the track and its clips. Linked clips on other tracks are removed too when the track
    // is audio or deleteLinkedAudio is set, and tracks left empty by that removal are deleted as
    // well. Remaining group members are unlinked, and a lost selection moves to the first
    // remaining clip.
    fun deleteTrack(id: String, deleteLinkedAudio: Boolean = false) {
        val track = requireTrack(id)
        val trackClips = currentProject.clips.filter { it.trackId == id }
        val linkedGroupIds = trackClips.mapNotNullTo(mutableSetOf(), StudioClip::linkGroupId)
        val linkedRemoteClips = currentProject.clips.filter { clip ->
            clip.trackId != id &&
                clip.linkGroupId in linkedGroupIds &&
                (track.kind == TrackKind.AUDIO || deleteLinkedAudio)
        }
        val deleted = (trackClips + linkedRemoteClips).mapTo(mutableSetOf(), StudioClip::id)
        val clips = currentProject.clips.filterNot { it.id in deleted }.map { clip ->
            if (clip.linkGroupId in linkedGroupIds) clip.copy(linkGroupId = null) else clip
        }
        val survivorIds = clips.mapTo(mutableSetOf(), StudioClip::id)
        val affectedTrackIds = linkedRemoteClips.mapTo(mutableSetOf(), StudioClip::trackId)
        persist(
            currentProject.copy(
                tracks = currentProject.tracks.filter { candidate ->
                    candidate.id != id &&
                        (candidate.id !in affectedTrackIds || clips.any { it.trackId == candidate.id })
                },
                clips = clips,
                crossfades = currentProject.crossfades.filter {
                    it.firstClipId in survivorIds && it.secondClipId in survivorIds
                },
            ),
        )
        if (selectedClipId !in survivorIds) selectedClipId = clips.firstOrNull()?.id
    }

    private fun updateClip(
        id: String,
        persistNow: Boolean = true,
        transform: (StudioClip) -> StudioClip,
    ) {
        // Checked first so that an unknown id throws before the transform runs.
        requireClip(id)
        applyProject(
            currentProject.copy(
                clips = currentProject.clips.map { clip ->
                    if (clip.id == id) transform(clip) else clip
                },
            ),
            persistNow,
        )
    }

    private fun updateTrack(
        id: String,
        persistNow: Boolean = true,
        transform: (StudioTrack) -> StudioTrack,
    ) {
        requireTrack(id)
        applyProject(
            currentProject.copy(
                tracks = currentProject.tracks.map { track ->
                    if (track.id == id) transform(track) else track
                },
            ),
            persistNow,
        )
    }

    private fun removeEmptyTracks() =
        persist(currentProject.copy(tracks = currentProject.tracks))

    private fun resolvedTake(id: String) = resolve(requireClip(id))

    // Intervals are half-open, so a clip ending at 3000 and one starting at 3000 do not overlap.
    // Any overlap at all is rejected on non-audio tracks; on audio tracks one overlapping clip is
    // allowed, which forms a crossfade. The target track must exist.
    private fun requireNoOverlap(candidate: StudioClip, targetTrackId: String) {
        val candidateEnd = candidate.offsetMillis + candidate.playbackDurationMillis
        val overlaps = currentProject.clips.any { existing ->
            existing.id != candidate.id &&
                existing.trackId == targetTrackId &&
                candidate.offsetMillis < existing.offsetMillis + existing.playbackDurationMillis &&
                existing.offsetMillis < candidateEnd
        }
        val track = requireTrack(targetTrackId)
        val overlapCount = currentProject.clips.count { existing ->
            existing.id != candidate.id &&
                existing.trackId == targetTrackId &&
                candidate.offsetMillis < existing.offsetMillis + existing.playbackDurationMillis &&
                existing.offsetMillis < candidateEnd
        }
        require(!overlaps || track.kind == TrackKind.AUDIO && overlapCount == 1) {
            "На дорожке в этом месте уже есть два клипа"
        }
    }

    private fun resolve(clip: StudioClip) =
        StudioTake.from(requireSource(clip.sourceId), requireTrack(clip.trackId), clip)

    // Other members of the clip's link group, excluding the clip itself; an unlinked clip gives an
    // empty list.
    private fun linkedClips(clip: StudioClip): List<StudioClip> {
        val groupId = clip.linkGroupId ?: return emptyList()
        return currentProject.clips.filter { candidate ->
            candidate.linkGroupId == groupId && candidate.id != clip.id
        }
    }

    // error throws IllegalStateException for an unknown id; the two lookups below do the same for
    // sources and tracks.
    private fun requireClip(id: String): StudioClip =
        currentProject.clips.firstOrNull { it.id == id } ?: error("Take does not exist")

    private fun requireSource(id: String): MediaSource =
        currentProject.sources.firstOrNull { it.id == id } ?: error("Source does not exist")

    private fun requireTrack(id: String): StudioTrack =
        currentProject.tracks.firstOrNull { it.id == id } ?: error("Track does not exist")

    private fun persist(project: StudioProject) {
        applyProject(project, persistNow = true)
    }

    // Single funnel for every edit: renumbers track order densely (visual group before audio,
    // then by order, ties broken by id), reconciles mosaic and crossfades, stamps the time,
    // optionally saves, records undo and refreshes the cache. Skipping it leaves order gaps and
    // stale crossfades.
    private fun applyProject(project: StudioProject, persistNow: Boolean) {
        val tracks = project.tracks
            .sortedWith(compareBy<StudioTrack>({ it.kind.groupOrder }, StudioTrack::order, StudioTrack::id))
            .mapIndexed { index, track -> track.copy(order = index) }
        val withInvariants = reconcileMosaicTracks(
            project.copy(tracks = tracks),
        ).withReconciledCrossfades()
        val stamped = withInvariants.copy(updatedAtEpochMillis = nowEpochMillis())
        // If the save throws, nothing below runs, so the in-memory state stays as it was before.
        if (persistNow) repository.save(stamped)
        // Time stamps are ignored in this comparison, so an edit that changes nothing records no
        // undo entry and leaves redo intact.
        if (withInvariants.copy(updatedAtEpochMillis = currentProject.updatedAtEpochMillis) != currentProject) {
            val entry = UndoEntry(currentProject, selectedClipId)
            val pending = pendingUndoEntry
            redoHistory.clear()
            if (persistNow) {
                // A pending snapshot takes priority, so unsaved edits followed by a saving edit
                // undo as one step back to the state before the first of them.
                pushUndo(pending ?: entry)
                pendingUndoEntry = null
            } else if (pending == null) {
                pendingUndoEntry = entry
            }
        }
        currentProject = stamped
        projectCache = (projectCache.filterNot { it.id == currentProject.id } + currentProject)
            .sortedByDescending { it.updatedAtEpochMillis }
    }

    // Keeps the mosaic in step with the visible (non-audio) tracks. Assignments to removed tracks
    // are cleared, and tracks that are new in this edit and not yet assigned fill empty windows in
    // the order they appear. zip pairs them one to one, so surplus tracks or windows stay as they
    // are.
    private fun reconcileMosaicTracks(project: StudioProject): StudioProject {
        val mosaic = project.mosaic ?: return project
        val visibleTracks = project.tracks
            .filter { it.kind != TrackKind.AUDIO }
            .sortedBy(StudioTrack::order)
        val visibleTrackIds = visibleTracks.mapTo(hashSetOf(), StudioTrack::id)
        val preservedWindows = clearRemoved(visibleTrackIds, mosaic.root)
        val preservedOverlays = mosaic.overlays.map { overlay ->
            overlay.copy(trackId = overlay.trackId?.takeIf(visibleTrackIds::contains))
        }
        val preservedMosaic = mosaic.copy(
            root = preservedWindows,
            overlays = preservedOverlays,
        )
        // Only tracks missing from the project before this edit are placed automatically; tracks
        // already there and left unassigned stay unassigned.
        val previousTrackIds = currentProject.tracks.mapTo(hashSetOf(), StudioTrack::id)
        val assignedIds = hashSetOf<String>().also { result ->
            collectAssignments(result, preservedMosaic.root)
            preservedMosaic.overlays.forEach { overlay -> overlay.trackId?.let(result::add) }
        }
        val newTracks = visibleTracks.filter { it.id !in previousTrackIds && it.id !in assignedIds }
        val empty = MosaicGeometry.resolve(preservedMosaic).filter { it.trackId == null }
        return project.copy(
            mosaic = newTracks.zip(empty).fold(preservedMosaic) { next, (track, window) ->
                MosaicEditor.assign(next, window.id, track.id)
            },
        )
    }

    // Walks the split tree and clears any window whose trackId is no longer visible.
    private fun clearRemoved(
        validIds: HashSet<String>,
        node: MosaicNode,
    ): MosaicNode = node.copy(
        trackId = node.trackId?.takeIf(validIds::contains),
        split = node.split?.copy(
            first = clearRemoved(validIds, node.split.first),
            second = clearRemoved(validIds, node.split.second),
        ),
    )

    // Gathers the trackId of every window in the split tree, depth first.
    private fun collectAssignments(result: MutableSet<String>, node: MosaicNode) {
        node.trackId?.let(result::add)
        node.split?.let { split ->
            collectAssignments(result, split.first)
            collectAssignments(result, split.second)
        }
    }

    // A snapshot equal to the newest entry is skipped; past 50 entries the oldest are dropped.
    private fun pushUndo(entry: UndoEntry) {
        val previous = undoHistory.lastOrNull()
        if (previous?.project != entry.project) {
            undoHistory.addLast(entry)
            while (undoHistory.size > MAX_UNDO_ENTRIES) undoHistory.removeFirst()
        }
    }

    // The duration only grows: a source of 4000 ms trimmed to end at 6000 becomes 6000, while an
    // end of 3000 leaves it at 4000.
    private fun extendedImageSource(source: MediaSource, end: Long): List<MediaSource> =
        currentProject.sources.map { candidate ->
            if (
                candidate.id == source.id &&
                (
                    candidate.imagePath != null ||
                    candidate.audioPath.startsWith("pad://")
                    )
            ) {
                candidate.copy(durationMillis = maxOf(candidate.durationMillis, end))
            } else candidate
        }

    private fun clearUndoHistory() {
        undoHistory.clear()
        redoHistory.clear()
        pendingUndoEntry = null
    }

    // Each pair of audio clips on the same audio track that overlaps in time gets a crossfade over
    // the overlap: clips spanning 0..5000 and 4000..9000 give 4000..5000. Clips that only touch
    // get none, and firstClipId is the clip that comes earlier in the list. Curves carry over by
    // id and otherwise default to LINEAR.
    private fun StudioProject.withReconciledCrossfades(): StudioProject {
        val audioTrackIds = tracks
            .filter { it.kind == TrackKind.AUDIO }
            .mapTo(mutableSetOf(), StudioTrack::id)
        val existingCurves = crossfades.associateBy(StudioCrossfade::id)
        val crossfades = clips
            .filter { it.trackId in audioTrackIds && it.mediaKind == ClipMediaKind.AUDIO }
            .groupBy(StudioClip::trackId)
            .flatMap { (_, trackClips) ->
                trackClips.flatMapIndexed { index, first ->
                    trackClips.drop(index + 1).mapNotNull { second ->
                        val start = maxOf(first.offsetMillis, second.offsetMillis)
                        val end = minOf(
                            first.endOnTimeline,
                            second.endOnTimeline,
                        )
                        if (start >= end) {
                            null
                        } else {
                            val id = crossfadeId(first.id, second.id)
                            StudioCrossfade(
                                firstClipId = first.id,
                                secondClipId = second.id,
                                startMillis = start,
                                endMillis = end,
                                curve = existingCurves[id]?.curve ?: FadeCurve.LINEAR,
                            )
                        }
                    }
                }
            }
        return copy(crossfades = crossfades)
    }

    // extraUsed lets a caller reserve colours of tracks that are not in the project yet.
    private fun nextTrackColor(extraUsed: Collection<Int> = emptyList()): Int =
        TrackColorPalette.nextAvailable(currentProject.tracks.map(StudioTrack::colorArgb) + extraUsed)

    private fun emptyProject(id: String, name: String) = StudioProject(
        id = id,
        name = name,
        updatedAtEpochMillis = nowEpochMillis(),
        sources = emptyList(),
        tracks = emptyList(),
        clips = emptyList(),
    )

    // A project snapshot together with the clip that was selected when it was taken.
    private data class UndoEntry(
        val project: StudioProject,
        val selectedClipId: String?,
    )

    private companion object {
        const val DEFAULT_PROJECT_NAME = "Моя запись"
        const val MAX_TRACK_NAME_LENGTH = 60
        const val MAX_PROJECT_NAME_LENGTH = 80
        // The same 1.6 as StudioTrack.DEFAULT_RECORDING_GAIN; MAX_TRACK_GAIN below matches
        // StudioTrack's limit of 4.
        const val DEFAULT_TAKE_GAIN = 1.6f
        const val MIN_TRACK_GAIN = 0f
        const val MAX_TRACK_GAIN = 4f
        const val MIN_VIDEO_SCALE = 0.2f
        const val MAX_VIDEO_SCALE = 4f
        const val MAX_UNDO_ENTRIES = 50
        const val FREE_VIDEO_OFFSET_LIMIT = 2f
        const val DEGREES_IN_FULL_TURN = 360f
        const val MIN_AUDIO_VIDEO_OFFSET_MILLIS = -1000L
        const val MAX_AUDIO_VIDEO_OFFSET_MILLIS = 1000L

        // Trims first, then requires 1 to 80 characters; the trimmed name is returned.
        fun validateProjectName(name: String): String =
            name.trim().also {
                require(it.length in 1..MAX_PROJECT_NAME_LENGTH) { "Название проекта должно содержать от 1 до $MAX_PROJECT_NAME_LENGTH символов" }
            }
    }
}
