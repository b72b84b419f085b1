/*
 * Holds a studio project as immutable data: media sources, tracks, clips, and settings for layout,
 * master, tempo and export. The init block checks cross-references, so each clip must point to an
 * existing source and track of the matching pad or file kind. The secondary constructor builds
 * these lists from takes, and `takes` rebuilds takes from clips. Link groups are checked only when
 * `validateLinkGroups` is called.
 */
package ru.prirorio.voice.project

import ru.prirorio.voice.export.ExportFinalizationSettings
import ru.prirorio.voice.pad.ProjectTempo

data class StudioProject(
    val id: String,
    val name: String,
    val updatedAtEpochMillis: Long,
    val sources: List<MediaSource>,
    val tracks: List<StudioTrack>,
    val clips: List<StudioClip>,
    val videoLayout: VideoLayout = VideoLayout.SINGLE,
    val crossfades: List<StudioCrossfade> = emptyList(),
    val master: MasterSettings = MasterSettings(),
    val mosaic: VideoMosaic? = null,
    val tempo: ProjectTempo? = null,
    val audioVideoOffsetMillis: Long = 0L,
    val exportFinalization: ExportFinalizationSettings = ExportFinalizationSettings(),
    val createdAtEpochMillis: Long = updatedAtEpochMillis,
    val videoOptions: VideoOptions = VideoOptions(),
) {
    /**
     * Sources and tracks are deduplicated by id, keeping the first, but clips are not, so
     * duplicate clip ids fail in init; each track gets its take's list index.
     */
    constructor(
        id: String,
        name: String,
        updatedAtEpochMillis: Long,
        takes: List<StudioTake>,
        videoLayout: VideoLayout = VideoLayout.SINGLE,
    ) : this(
        id = id,
        name = name,
        updatedAtEpochMillis = updatedAtEpochMillis,
        sources = takes.map(StudioTake::toSource).distinctBy(MediaSource::id),
        tracks = takes.mapIndexed { index, take -> take.toTrack(index) }.distinctBy(StudioTrack::id),
        clips = takes.map(StudioTake::toClip),
        videoLayout = videoLayout,
    )

    init {
        require(id.isNotBlank() && name.isNotBlank())
        // The bound is inclusive on both ends, so 1_000 passes and 1_001 throws
        // IllegalArgumentException.
        require(audioVideoOffsetMillis in -1_000L..1_000L)
        require(sources.distinctBy { it.id }.size == sources.size)
        require(tracks.distinctBy { it.id }.size == tracks.size)
        require(clips.distinctBy { it.id }.size == clips.size)
        // The source id set is rebuilt for each clip.
        val ids = tracks.map { it.id }.toSet(); require(clips.all { it.sourceId in sources.map { source -> source.id }.toSet() && it.trackId in ids })
        // Pad sources are virtual: their audio path is "pad://<id>" and they carry no video or image.
        sources.filter { it.audioPath.startsWith("pad:") }.forEach { require(it.audioPath == "pad://${it.id}" && it.videoPath == null && it.imagePath == null) { "Некорректный виртуальный источник Pad" } }
        val sourceById = sources.associateBy(MediaSource::id)
        val trackById = tracks.associateBy(StudioTrack::id)
        clips.forEach { clip ->
            val source = sourceById.getValue(clip.sourceId)
            val track = trackById.getValue(clip.trackId)
            require((clip.pad != null) == (track.pad != null)) { "Pad и файловое аудио требуют разных дорожек" }
            require((clip.pad != null) == source.audioPath.startsWith("pad:")) { "Источник не соответствует типу клипа Pad" }
            // For example, trimEndMillis 5000 on a 4000 ms source throws unless the clip is an
            // IMAGE.
            require(clip.mediaKind == ClipMediaKind.IMAGE || clip.trimEndMillis <= source.durationMillis) { "Граница клипа вышла за исходный источник" }
        }
    }

    /**
     * This is recomputed on every read, and clips whose source or track is not found are dropped.
     */
    val takes: List<StudioTake> get() = clips.mapNotNull { clip ->
        val source = sources.firstOrNull { it.id == clip.sourceId } ?: return@mapNotNull null
        val track = tracks.firstOrNull { it.id == clip.trackId } ?: return@mapNotNull null
        StudioTake.from(source, track, clip)
    }

    fun activeTrackIds(): Set<String> {
        val hasSolo = tracks.any { it.kind == TrackKind.AUDIO && it.solo }
        // For example, with audio A soloed, audio B not soloed and video V, the result is {A, V};
        // a muted track is left out even when soloed.
        return tracks.filterNot(StudioTrack::muted).filter { it.kind != TrackKind.AUDIO || !hasSolo || it.solo }.map(StudioTrack::id).toSet()
    }

    fun isTrackActive(trackId: String): Boolean = trackId in activeTrackIds()

    fun validateLinkGroups() {
        // Clips with no link group are skipped; for example, a group of two AUDIO clips passes the
        // size check but fails the kind check.
        clips.filter { it.linkGroupId != null }.groupBy { it.linkGroupId }.forEach { (id, group) ->
            require(group.size == 2) { "Связь $id должна содержать аудио и видео" }
            require(group.map(StudioClip::mediaKind).toSet() == setOf(ClipMediaKind.AUDIO, ClipMediaKind.VIDEO)) { "Связь $id может содержать только один AUDIO и один VIDEO клип" }
        }
    }
}
