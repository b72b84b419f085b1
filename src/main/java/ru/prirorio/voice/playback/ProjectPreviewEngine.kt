/*
 * Drives one media3 CompositionPlayer for the project preview. A caller first calls beginBuild to
 * get an id, then builds a Composition asynchronously and passes it to install, which drops it
 * unless the gate still accepts that id. The installed composition and its duration are kept so
 * that seeks can be clamped. They also let restartOrResume rebuild the player from scratch when it
 * is idle, buffering or in error. The attached surface and its size are kept for that rebuild, so
 * the new player draws to the same view, and player events are forwarded to the two callbacks.
 */
package ru.prirorio.voice.playback

import android.annotation.SuppressLint
import android.content.Context
import android.view.Surface
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Size
import androidx.media3.effect.MultipleInputVideoGraph
import androidx.media3.transformer.Composition
import androidx.media3.transformer.CompositionPlayer
import kotlin.math.max

/**
 * Owns the media3 player and accepts asynchronous composition results only
 * for the build that is still current.
 */
@SuppressLint("UnsafeOptInUsageError")
class ProjectPreviewEngine(
    private val context: Context,
    private val onPlayingChanged: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
) {
    /**
     * Reassigned in restartOrResume when the player is replaced, so every member reads this field
     * rather than holding on to an instance.
     */
    private var player = createPlayer()
    private val buildGate = PreviewBuildGate()
    private var installedComposition: Composition? = null
    private var attachedSurface: Surface? = null
    /**
     * Starts at 1x1 and never drops below it, because attachSurface clamps each side to at least
     * 1.
     */
    private var attachedSurfaceSize = Size(1, 1)
    /**
     * Set only in install, already coerced to at least 0, and used as the upper bound for seeks
     * and start positions.
     */
    private var projectDurationMillis = 0L

    private fun createPlayer(): CompositionPlayer = CompositionPlayer.Builder(context)
        .setVideoGraphFactory(MultipleInputVideoGraph.Factory())
        .build()
        .apply {
            volume = 1f
            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    onPlayingChanged(isPlaying)
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // An ended project also reports not playing here, in addition to
                    // onIsPlayingChanged.
                    if (playbackState == Player.STATE_ENDED) onPlayingChanged(false)
                }

                override fun onPlayerError(error: PlaybackException) {
                    onPlayingChanged(false)
                    val code = error.errorCodeName
                    val reason = error.cause?.message
                    // Only the non-null parts are joined, so when there is no cause the message
                    // ends with the error code name alone.
                    onError("Не удалось воспроизвести проект: ${listOfNotNull(code, reason).joinToString(" · ")}")
                }
            })
        }

    fun beginBuild(): Long {
        // Pausing first stops the old composition from playing on while the new one is built; the
        // returned id is what install must later be given.
        player.pause()
        return buildGate.begin()
    }

    fun install(
        buildId: Long,
        composition: Composition,
        requestedPositionMillis: Long,
        durationMillis: Long,
        playWhenReady: Boolean = true,
    ): Boolean {
        // A stale build id returns false without touching the player or any stored state.
        if (!buildGate.accepts(buildId)) return false
        projectDurationMillis = durationMillis.coerceAtLeast(0L)
        installedComposition = composition
        // Example: with a duration of 10000, a requested 9980 falls within the end tolerance, so
        // playback starts at 0.
        val position = ProjectPreviewPolicy.startPosition(requestedPositionMillis, projectDurationMillis)
        player.setComposition(composition, position)
        player.prepare()
        if (playWhenReady) player.play()
        return true
    }

    fun attachSurface(surface: Surface, width: Int, height: Int) {
        attachedSurfaceSize = Size(max(width, 1), max(height, 1))
        player.setVideoSurface(surface, attachedSurfaceSize)
        attachedSurface = surface
    }

    fun detachSurface() {
        attachedSurface?.let { player.clearVideoSurface(it) }
        attachedSurface = null
    }

    fun pause() = player.pause()

    fun stop() {
        // The gate is invalidated before the player is stopped, so a build still in flight is not
        // accepted by install afterwards.
        buildGate.invalidate()
        player.stop()
        onPlayingChanged(false)
    }

    fun seekTo(positionMillis: Long) {
        // CompositionPlayer can't seek without a composition: the next install starts at the position.
        if (installedComposition == null) return
        player.seekTo(positionMillis.coerceIn(0L, projectDurationMillis.coerceAtLeast(0L)))
    }

    fun restartOrResume(positionMillis: Long) {
        val position = ProjectPreviewPolicy.startPosition(positionMillis, projectDurationMillis)
        when (ProjectPreviewPolicy.restartAction(
            playbackState = player.playbackState,
            hasError = player.playerError != null,
        )) {
            PreviewRestartAction.SEEK_AND_PLAY -> {
                if (ProjectPreviewPolicy.needsSeek(player.currentPosition, position)) {
                    player.seekTo(position)
                }
            }
            PreviewRestartAction.REINSTALL -> {
                val composition = installedComposition
                if (composition == null) {
                    onError("Не удалось повторно открыть предпросмотр проекта")
                    return
                }
                // Replace the player instead of re-preparing the old one, and
                // carry the attached surface over to the new instance.
                player.release()
                player = createPlayer()
                attachedSurface?.let { player.setVideoSurface(it, attachedSurfaceSize) }
                player.setComposition(composition, position)
                player.prepare()
            }
        }
        // Both branches reach this call, so a seeked or reinstalled player resumes playing.
        player.play()
    }

    val currentPositionMillis: Long
        get() = player.currentPosition.coerceAtLeast(0L)

    val isPlaying: Boolean
        get() = player.isPlaying

    val isPlaybackRequested: Boolean
        get() = player.playWhenReady && player.playbackState != Player.STATE_ENDED &&
            player.playerError == null

    val playbackState: Int
        get() = player.playbackState

    fun release() {
        buildGate.invalidate()
        installedComposition = null
        player.release()
    }
}
