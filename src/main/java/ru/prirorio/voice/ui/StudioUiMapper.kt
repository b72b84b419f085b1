/*
 * Turns a project, the recorder's current state and a few playback flags into one RecorderUiState
 * for the screen. linkedVideoTrackNames runs first and maps each video track to the name of the
 * audio track its linked clip sits on. map then uses that table to rename both video takes and
 * video tracks. It picks a selected take and finds the audio take whose effects are shown. The
 * object keeps no state between calls.
 */
package ru.prirorio.voice.ui

import java.io.File
import ru.prirorio.voice.capture.CaptureMode
import ru.prirorio.voice.capture.RecorderState
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.StudioProject
import ru.prirorio.voice.project.StudioTake
import ru.prirorio.voice.project.TrackKind

/** Converts persisted project state and transient recorder state into presentation models. */
object StudioUiMapper {
    /**
     * A selectedTakeId that is null or matches no take falls back to the last take. The projects
     * list defaults to just the current project.
     */
    fun map(
        recorderState: RecorderState,
        project: StudioProject,
        hasPermission: Boolean,
        isPlaying: Boolean,
        selectedTakeId: String? = null,
        projects: List<StudioProject> = listOf(project),
    ): RecorderUiState {
        // Computed once and reused below, so take names and track names stay consistent.
        val videoTrackNames = linkedVideoTrackNames(project)

        val takes = project.takes.map { take ->
            take.toUi().let { ui ->
                if (take.mediaKind == ClipMediaKind.VIDEO) {
                    // A video take keeps its own track name unless its track appears in the
                    // linked-name table.
                    ui.copy(trackName = videoTrackNames[take.trackId] ?: ui.trackName)
                } else {
                    ui
                }
            }
        }

        // For example, if selectedTakeId is "b" and no take has that id, the last take is
        // selected; with no takes at all the selection is null.
        val selectedTake = takes.firstOrNull { it.id == selectedTakeId } ?: takes.lastOrNull()
        // Looks up the underlying StudioTake, because the UI model alone is not used to read
        // linkGroupId and sourceId below.
        val visibleTake = project.takes.firstOrNull { it.id == selectedTake?.id }
        // Effects are taken from the selected audio take, or from the audio belonging to the selected non-audio take.
        val audioTake = if (visibleTake?.mediaKind == ClipMediaKind.AUDIO) {
            visibleTake
        } else {
            // A shared linkGroupId takes priority over sourceId. With no visible take the
            // comparison is against null, so only an audio take with a null sourceId could match.
            project.takes.firstOrNull { take ->
                take.mediaKind == ClipMediaKind.AUDIO &&
                    if (visibleTake?.linkGroupId != null) {
                        take.linkGroupId == visibleTake.linkGroupId
                    } else {
                        take.sourceId == visibleTake?.sourceId
                    }
            }
        }

        // Tracks are ordered by ascending order value, and video tracks get the same linked audio
        // name as their takes.
        val tracks = project.tracks
            .sortedBy { it.order }
            .map { track ->
                TrackUi(
                    id = track.id,
                    name = videoTrackNames[track.id] ?: track.name,
                    kind = track.kind,
                    order = track.order,
                    muted = track.muted,
                    solo = track.solo,
                    effectsEnabled = track.effectsEnabled,
                    colorArgb = track.colorArgb,
                    channelMode = track.channelMode,
                    padSettings = track.pad,
                    gain = track.gain,
                    pan = track.effects.pan,
                )
            }
        // The current project is marked by id equality, and its count comes from its sources, as
        // takeCount does.
        val projectItems = projects.map { saved ->
            ProjectUi(saved.id, saved.name, saved.sources.size, saved.id == project.id)
        }
        // The duration of a finished recording wins; otherwise the selected take's duration is
        // shown, or 0 when nothing is selected.
        return RecorderUiState(
            captureModeLabel = recorderState.captureMode().label,
            phase = when (recorderState) {
                is RecorderState.Idle -> RecorderPhase.IDLE
                is RecorderState.Recording -> RecorderPhase.RECORDING
                is RecorderState.Ready -> RecorderPhase.READY
                is RecorderState.Failed -> RecorderPhase.FAILED
            },
            durationMillis = if (recorderState is RecorderState.Ready) recorderState.durationMillis else selectedTake?.durationMillis ?: 0L,
            completedFileName = (recorderState as? RecorderState.Ready)?.wavFile?.name,
            errorMessage = (recorderState as? RecorderState.Failed)?.message,
            hasMicrophonePermission = hasPermission,
            projectName = project.name,
            takeCount = project.sources.size,
            selectedTake = selectedTake,
            isPlaying = isPlaying,
            effects = audioTake?.effects ?: EffectSettings(),
            takes = takes,
            tracks = tracks,
            projects = projectItems,
            projectId = project.id,
            projectTempo = project.tempo,
        )
    }

    /**
     * For example, a video clip on track V1 in link group g, paired with an audio clip of g on an
     * AUDIO track named "Vocals", yields V1 → "Vocals". Unlinked clips, groups without audio, and
     * missing or non-audio tracks are dropped.
     */
    fun linkedVideoTrackNames(project: StudioProject): Map<String, String> {
        val tracksById = project.tracks.associateBy { it.id }
        // If several audio clips share a group, associateBy keeps the last one.
        val audioClipsByGroup = project.clips
            .filter { it.mediaKind == ClipMediaKind.AUDIO && it.linkGroupId != null }
            .associateBy { it.linkGroupId!! }
        // Sorting by offset means that when video clips on one track link to different audio
        // tracks, distinctBy keeps the earliest clip's name.
        return project.clips
            .filter { it.mediaKind == ClipMediaKind.VIDEO && it.linkGroupId != null }
            .sortedBy { it.offsetMillis }
            .mapNotNull { videoClip ->
                val audioClip = audioClipsByGroup[videoClip.linkGroupId] ?: return@mapNotNull null
                val audioTrack = tracksById[audioClip.trackId]
                    ?.takeIf { it.kind == TrackKind.AUDIO }
                    ?: return@mapNotNull null
                videoClip.trackId to audioTrack.name
            }
            .distinctBy { it.first }
            .toMap()
    }

    /**
     * Label precedence is the chord label, then the file name of the image, video or audio path,
     * in that order.
     */
    private fun StudioTake.toUi(): TakeUi = TakeUi(
        id,
        padChord?.label ?: File(imagePath ?: videoPath ?: audioPath).name,
        durationMillis,
        trimStartMillis,
        trimEndMillis,
        videoPath != null || imagePath != null,
        imagePath,
        speed,
        // Pad takes have no playable audio file of their own.
        if (padChord != null) null else activeAudioPath,
        videoPath,
        offsetMillis,
        gain,
        videoScale,
        videoRotationDegrees,
        videoOffsetXDp,
        videoOffsetYDp,
        sourceId,
        trackId,
        trackName,
        trackOrder,
        videoOffsetXNormalized,
        videoOffsetYNormalized,
        videoZIndex,
        mediaKind,
        linkGroupId,
        trackMuted,
        trackSolo,
        trackEffectsEnabled,
        trackChannelMode,
        fadeInMillis,
        fadeOutMillis,
        fadeInCurve,
        fadeOutCurve,
        padChord,
        visualAdjustments,
        videoMirrored,
        videoFill,
        note,
    )

    /**
     * Every RecorderState variant carries captureMode, and this exhaustive when must list any new
     * variant.
     */
    private fun RecorderState.captureMode(): CaptureMode = when (this) {
        is RecorderState.Idle -> captureMode
        is RecorderState.Recording -> captureMode
        is RecorderState.Ready -> captureMode
        is RecorderState.Failed -> captureMode
    }
}
