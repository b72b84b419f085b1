/*
 * Returns a new project with the imported sources appended and each one placed as a clip; the
 * input project's lists are copied, not changed. apply first fixes mainEnd, which is the later of
 * the existing timeline end and the span the non-image imports will take. It then walks the
 * imports in order, choosing each one's track, start and duration. createTrack appends to the
 * shared working track list, so track names, order and colors depend on tracks created earlier in
 * the same call.
 */
package ru.prirorio.voice.project

/**
 * Places imported sources on the timeline.
 *
 * A single imported image may continue an existing image track (the selected
 * one first) whose clips end before the main imported media does.
 */
object MediaImportPlacement {
    fun apply(
        project: StudioProject,
        imported: List<MediaSource>,
        placement: ImportPlacement,
        selectedTrackId: String?,
        nextId: () -> String,
    ): StudioProject {
        require(imported.isNotEmpty())
        // Every source id, existing and imported, must be unique, or IllegalArgumentException is
        // thrown.
        require((project.sources + imported).map(MediaSource::id).distinct().size == project.sources.size + imported.size)

        val tracks = project.tracks.toMutableList()
        val clips = project.clips.toMutableList()
        val sources = project.sources.toMutableList()
        val originalEnd = project.clips.maxOfOrNull { it.offsetMillis + it.playbackDurationMillis } ?: 0L
        // For SEPARATE, the span is the longest non-image source. For SEQUENTIAL, video and
        // audio-only durations are summed separately, with overflow throwing ArithmeticException,
        // and the larger sum is taken; for example, audio 3000 + 2000 against video 4000 gives
        // 5000.
        val reservedMainDuration = imported.filter { it.imagePath == null }.let { mainSources ->
            if (placement == ImportPlacement.SEPARATE) {
                mainSources.maxOfOrNull { it.durationMillis } ?: 0L
            } else {
                mainSources.groupBy { it.videoPath != null }.values.maxOfOrNull { group ->
                    group.fold(0L) { total, source -> Math.addExact(total, source.durationMillis) }
                } ?: 0L
            }
        }
        val mainEnd = maxOf(originalEnd, reservedMainDuration)
        val sequentialTracks = mutableMapOf<String, StudioTrack>()
        val sequentialStarts = mutableMapOf<String, Long>()

        // SEQUENTIAL creates one track per lane key on first use and then reuses it, while
        // SEPARATE creates a fresh track on every call.
        fun trackFor(kind: TrackKind, laneKey: String): StudioTrack =
            if (placement == ImportPlacement.SEQUENTIAL) {
                sequentialTracks[laneKey] ?: createTrack(tracks, kind, nextId).also {
                    sequentialTracks[laneKey] = it
                }
            } else {
                createTrack(tracks, kind, nextId)
            }

        for (source in imported) {
            val kind = when {
                source.imagePath != null -> TrackKind.IMAGE
                source.videoPath != null -> TrackKind.VIDEO
                else -> TrackKind.AUDIO
            }
            val laneKey = kind.name
            // Sequential lanes start at 0, not after existing clips, and each continues from the
            // end of the previous import in the same lane.
            val laneStart = if (placement == ImportPlacement.SEQUENTIAL) {
                sequentialStarts[laneKey] ?: 0L
            } else {
                0L
            }
            val continuedImageTrack = if (kind == TrackKind.IMAGE && imported.size == 1) {
                    tracks.filter { it.kind == TrackKind.IMAGE }
                        .sortedWith(
                            compareByDescending<StudioTrack> { it.id == selectedTrackId }
                                .thenByDescending { it.order },
                        )
                        .firstOrNull { track ->
                            val trackClips = clips.filter { it.trackId == track.id }
                            // The emptiness check also keeps the following maxOf from throwing on
                            // a track with no clips.
                            trackClips.isNotEmpty() &&
                                trackClips.maxOf { it.offsetMillis + it.playbackDurationMillis } < mainEnd
                        }
            } else {
                null
            }
            val trackStart = continuedImageTrack?.let { track ->
                clips.filter { it.trackId == track.id }.maxOf { it.offsetMillis + it.playbackDurationMillis }
            } ?: laneStart
            // Images fill up to mainEnd; for example, mainEnd 8000 with a start of 3000 gives
            // 5000. When nothing is left, as for a second sequential image starting at mainEnd,
            // the image gets 5000 ms.
            val duration = if (kind == TrackKind.IMAGE) {
                (mainEnd - trackStart).takeIf { it > 0L } ?: 5_000L
            } else {
                source.durationMillis
            }
            val importedSource = source.copy(durationMillis = duration)
            sources += importedSource
            val track = continuedImageTrack ?: trackFor(kind, laneKey)
            // Only a video with a non-blank audio path gets a link group, which its video clip and
            // its audio clip then share.
            val group = if (kind == TrackKind.VIDEO && importedSource.audioPath.isNotBlank()) {
                "link-${nextId()}"
            } else {
                null
            }
            clips += StudioClip(
                id = "clip-${nextId()}",
                sourceId = importedSource.id,
                trackId = track.id,
                trimStartMillis = 0L,
                trimEndMillis = duration,
                offsetMillis = trackStart,
                mediaKind = ClipMediaKind.valueOf(kind.name),
                linkGroupId = group,
            )

            if (group != null) {
                // Linked audio uses its own lane key, so in SEQUENTIAL mode it lands on a track
                // apart from the audio-only imports.
                val audioTrack = trackFor(TrackKind.AUDIO, "VIDEO_AUDIO")
                clips += StudioClip(
                    id = "clip-${nextId()}",
                    sourceId = importedSource.id,
                    trackId = audioTrack.id,
                    trimStartMillis = 0L,
                    trimEndMillis = duration,
                    offsetMillis = trackStart,
                    linkGroupId = group,
                )
            }
            // Sets the next start for this lane; it is recorded in every mode but read only for
            // SEQUENTIAL.
            sequentialStarts[laneKey] = Math.addExact(trackStart, duration)
        }
        return project.copy(sources = sources, tracks = tracks, clips = clips)
    }

    private fun createTrack(
        tracks: MutableList<StudioTrack>,
        kind: TrackKind,
        nextId: () -> String,
    ): StudioTrack {
        // The name numbers tracks per kind, so two existing video tracks make the next one
        // "${kind.label} 3". Order equals the list size, which puts the new track last.
        val track = StudioTrack(
            id = "track-${nextId()}",
            name = "${kind.label} ${tracks.count { it.kind == kind } + 1}",
            kind = kind,
            gain = 1f,
            order = tracks.size,
            colorArgb = TrackColorPalette.nextAvailable(tracks.map(StudioTrack::colorArgb)),
        )
        tracks += track
        return track
    }
}
