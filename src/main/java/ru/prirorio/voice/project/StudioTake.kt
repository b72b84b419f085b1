/*
 * StudioTake holds a source, a track and a clip as one immutable record, so a take can be handled
 * as a single value. The companion `from` builds it out of the three project objects, and
 * `toSource`, `toTrack` and `toClip` split it back into them. The constructor checks timing, gain
 * and Pad consistency, so a bad combination fails as soon as it is built. Defaults derive
 * `sourceId`, `trackId`, the track name and the media kind from `id` and `videoPath`. They also
 * turn dp offsets into normalized ones on a 360 by 640 frame.
 */
package ru.prirorio.voice.project

import kotlin.math.round
import ru.prirorio.voice.effects.EffectSettings
import ru.prirorio.voice.pad.PadChord
import ru.prirorio.voice.pad.PadSettings

/**
 * Плоская модель дубля: источник, дорожка и клип в одной записи.
 */
data class StudioTake(
    val id: String,
    val audioPath: String,
    val videoPath: String?,
    val durationMillis: Long,
    val trimStartMillis: Long,
    val trimEndMillis: Long,
    val createdAtEpochMillis: Long,
    val offsetMillis: Long = 0L,
    val denoisedAudioPath: String? = null,
    val denoiseStrength: Float = 0f,
    val useDenoisedAudio: Boolean = false,
    val gain: Float = 1f,
    val effects: EffectSettings = EffectSettings(),
    val videoScale: Float = 1f,
    val videoRotationDegrees: Float = 0f,
    val videoOffsetXDp: Float = 0f,
    val videoOffsetYDp: Float = 0f,
    val sourceId: String = "source-$id",
    val trackId: String = "track-$id",
    val trackName: String = if (videoPath == null) "Звук" else "Видео",
    val trackOrder: Int = 0,
    val videoOffsetXNormalized: Float = videoOffsetXDp / 360f,
    val videoOffsetYNormalized: Float = videoOffsetYDp / 640f,
    val videoZIndex: Int = 0,
    val videoMirrored: Boolean = false,
    val videoFill: Boolean = false,
    val mediaKind: ClipMediaKind = if (videoPath == null) ClipMediaKind.AUDIO else ClipMediaKind.VIDEO,
    val linkGroupId: String? = null,
    val trackMuted: Boolean = false,
    val trackSolo: Boolean = false,
    val trackEffectsEnabled: Boolean = true,
    val fadeInMillis: Long = 0L,
    val fadeOutMillis: Long = 0L,
    val fadeInCurve: FadeCurve = FadeCurve.LINEAR,
    val fadeOutCurve: FadeCurve = FadeCurve.LINEAR,
    val imagePath: String? = null,
    val speed: Float = 1f,
    val trackChannelMode: TrackChannelMode = TrackChannelMode.STEREO,
    val padChord: PadChord? = null,
    val padSettings: PadSettings? = null,
    val visualAdjustments: VisualAdjustments = VisualAdjustments(),
    val note: String = ""
) {
    init {
        // A take needs a non-blank id and at least one media reference: a non-blank audio path, a
        // video path or an image path.
        require(id.isNotBlank() && (audioPath.isNotBlank() || videoPath != null || imagePath != null))
        // The trim window must sit inside the source and be at least 1 ms long. For a 5000 ms
        // source, a trim of 1000..4000 passes, while 4000..4000 or 1000..6000 throws
        // IllegalArgumentException.
        require(durationMillis > 0L && trimStartMillis >= 0L && trimStartMillis < trimEndMillis && trimEndMillis <= durationMillis)
        // Gain is capped by `StudioTrack.MAX_TRACK_GAIN`, and denoise strength is a 0..1 fraction.
        require(offsetMillis >= 0L && gain in 0f..StudioTrack.MAX_TRACK_GAIN && denoiseStrength in 0f..1f)
        // Pad chord and Pad settings come together or not at all. Because `from` takes the chord
        // from the clip and the settings from the track, a clip and track that disagree make
        // construction throw.
        require((padChord == null) == (padSettings == null))
        require(
            padChord == null ||
                (mediaKind == ClipMediaKind.AUDIO && linkGroupId == null && videoPath == null &&
                    imagePath == null && denoisedAudioPath == null && !useDenoisedAudio &&
                    audioPath == "pad://$sourceId")
        ) { "Некорректный Pad take" }
    }

    // Trimmed length is divided by speed, rounded to the nearest millisecond and kept at least 1.
    // A trim of 1000..4000 at speed 2 gives 1500, and at speed 1.5 gives 2000. A 3 ms trim at
    // speed 10 rounds 0.3 to 0, which is then raised to 1.
    val playbackDurationMillis: Long
        get() = (
            ((trimEndMillis - trimStartMillis).toDouble() / speed.toDouble())
                .let(::round).toLong()
            ).coerceAtLeast(1L)

    // The denoised file is used only when it exists and `useDenoisedAudio` is true; otherwise
    // playback reads the original `audioPath`.
    val activeAudioPath: String
        get() = denoisedAudioPath?.takeIf { useDenoisedAudio } ?: audioPath

    internal fun toSource() = MediaSource(sourceId, audioPath, videoPath, durationMillis, createdAtEpochMillis, imagePath)

    // A blank track name falls back to a numbered label, so index 2 gives "Звук 3" or "Видео 3".
    // `trackOrder` counts only when positive, so 0 means the list position. The kind is matched by
    // enum constant name, and `valueOf` throws if TrackKind has no constant with the media kind's
    // name.
    internal fun toTrack(index: Int) = StudioTrack(
        id = trackId,
        name = trackName.ifBlank { if (videoPath == null) "Звук ${index + 1}" else "Видео ${index + 1}" },
        kind = TrackKind.valueOf(mediaKind.name),
        gain = gain,
        effects = effects.sanitizedForCurrentTrackProcessing(),
        order = trackOrder.takeIf { it > 0 } ?: index,
        muted = trackMuted,
        solo = trackSolo,
        effectsEnabled = trackEffectsEnabled,
        channelMode = trackChannelMode,
        pad = padSettings
    )

    // The clip gets the timing, speed, fades, Pad chord and note, plus the video fields packed
    // into one VideoLayerTransform.
    internal fun toClip() = StudioClip(
        id = id,
        sourceId = sourceId,
        trackId = trackId,
        trimStartMillis = trimStartMillis,
        trimEndMillis = trimEndMillis,
        offsetMillis = offsetMillis,
        videoTransform = VideoLayerTransform(
            scale = videoScale,
            rotationDegrees = videoRotationDegrees,
            offsetXNormalized = videoOffsetXNormalized,
            offsetYNormalized = videoOffsetYNormalized,
            zIndex = videoZIndex,
            mirrored = videoMirrored,
            fill = videoFill,
        ),
        mediaKind = mediaKind,
        linkGroupId = linkGroupId,
        fadeInMillis = fadeInMillis,
        fadeOutMillis = fadeOutMillis,
        fadeInCurve = fadeInCurve,
        fadeOutCurve = fadeOutCurve,
        speed = speed,
        pad = padChord,
        visualAdjustments = visualAdjustments,
        note = note
    )

    companion object {
        // Gain, effects, mute, solo and channel mode come from the track, so every clip built
        // against the same track shares them. Video and image paths are kept only when the clip's
        // media kind matches.
        fun from(source: MediaSource, track: StudioTrack, clip: StudioClip): StudioTake {
            // Only the first render of this track whose `sourceId` matches the source is used.
            // With none, the take has no denoised path, strength 0 and denoise off.
            val render = track.audioRenders.firstOrNull { it.sourceId == source.id }
            // The normalized offsets are passed explicitly, so the dp values, rebuilt by
            // multiplying by 360 and 640, do not feed back into them. All constructor checks run
            // here, so an inconsistent source, track and clip throw.
            return StudioTake(
                id = clip.id,
                audioPath = source.audioPath,
                videoPath = if (clip.mediaKind == ClipMediaKind.VIDEO) source.videoPath else null,
                imagePath = if (clip.mediaKind == ClipMediaKind.IMAGE) source.imagePath else null,
                durationMillis = source.durationMillis,
                trimStartMillis = clip.trimStartMillis,
                trimEndMillis = clip.trimEndMillis,
                createdAtEpochMillis = source.createdAtEpochMillis,
                speed = clip.speed,
                offsetMillis = clip.offsetMillis,
                denoisedAudioPath = render?.path,
                denoiseStrength = render?.denoiseStrength ?: 0f,
                useDenoisedAudio = render?.enabled ?: false,
                gain = track.gain,
                effects = track.effects,
                videoScale = clip.videoTransform.scale,
                videoRotationDegrees = clip.videoTransform.rotationDegrees,
                videoOffsetXDp = clip.videoTransform.offsetXNormalized * 360f,
                videoOffsetYDp = clip.videoTransform.offsetYNormalized * 640f,
                sourceId = source.id,
                trackId = track.id,
                trackName = track.name,
                trackOrder = track.order,
                videoOffsetXNormalized = clip.videoTransform.offsetXNormalized,
                videoOffsetYNormalized = clip.videoTransform.offsetYNormalized,
                videoZIndex = clip.videoTransform.zIndex,
                videoMirrored = clip.videoTransform.mirrored,
                videoFill = clip.videoTransform.fill,
                mediaKind = clip.mediaKind,
                linkGroupId = clip.linkGroupId,
                trackMuted = track.muted,
                trackSolo = track.solo,
                trackEffectsEnabled = track.effectsEnabled,
                trackChannelMode = track.channelMode,
                fadeInMillis = clip.fadeInMillis,
                fadeOutMillis = clip.fadeOutMillis,
                fadeInCurve = clip.fadeInCurve,
                fadeOutCurve = clip.fadeOutCurve,
                padChord = clip.pad,
                padSettings = track.pad,
                visualAdjustments = clip.visualAdjustments,
                note = clip.note
            )
        }
    }
}
