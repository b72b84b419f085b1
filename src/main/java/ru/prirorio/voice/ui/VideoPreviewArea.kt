package ru.prirorio.voice.ui

import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.os.Build
import android.view.LayoutInflater
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Splitscreen
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.layout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.ui.PlayerView
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.prirorio.voice.R
import ru.prirorio.voice.playback.TimelineVideoPlayer
import ru.prirorio.voice.playback.withVideoPreviewRetriever
import ru.prirorio.voice.project.ClipMediaKind
import ru.prirorio.voice.project.VideoLayerTransform
import ru.prirorio.voice.project.VideoOptions
import ru.prirorio.voice.video.FittedVideoLayer
import ru.prirorio.voice.video.VideoLayerGeometry
import ru.prirorio.voice.video.VideoTransformCoordinates

/**
 * The preview in the project's frame aspect: the camera while video capture is chosen (with "Сменить камеру" and the
 * front-and-rear switch), else the video and image layers at the playhead, moved, scaled and
 * rotated by gestures, and "Развернуть видео" to a fullscreen view with the layer controls.
 */
@Composable
internal fun VideoPreviewArea(
    uiState: RecorderUiState,
    cameraPreview: (@Composable () -> Unit)?,
    cameraOverlay: (@Composable () -> Unit)?,
    onSwitchCamera: () -> Unit,
    dualCamera: Boolean,
    onToggleDualCamera: () -> Unit,
    actions: VideoLayerActions,
) {
    // Saveable, so the fullscreen choice survives a configuration change.
    var fullscreen by rememberSaveable { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            cameraPreview != null -> {
                cameraPreview()
                cameraOverlay?.invoke()
                // With both cameras bound there is no single camera to swap, so the switch is off.
                IconButton(onClick = onSwitchCamera, enabled = !dualCamera, modifier = Modifier.align(Alignment.TopEnd)) {
                    Icon(Icons.Rounded.Cameraswitch, contentDescription = "Сменить камеру", tint = Color.White)
                }
                // Both cameras are bound at once; the choice stays put while a take runs.
                IconToggleButton(
                    checked = dualCamera,
                    onCheckedChange = { onToggleDualCamera() },
                    enabled = uiState.phase != RecorderPhase.RECORDING && !uiState.isCaptureStarting,
                    modifier = Modifier.align(Alignment.BottomEnd),
                ) {
                    Icon(Icons.Rounded.Splitscreen, contentDescription = "Две камеры", tint = if (dualCamera) studioViolet else Color.White)
                }
            }
            // With no visual layer there is nothing to show or enlarge, so no fullscreen button
            // appears.
            uiState.takes.none { it.isVisualLayer } -> Icon(Icons.Rounded.Videocam, contentDescription = null, tint = StudioTextMuted)
            else -> {
                // One decoder per layer: while fullscreen shows them, the small box stays empty.
                if (!fullscreen) VideoCanvas(uiState, actions, Modifier.fillMaxSize())
                IconButton(onClick = { fullscreen = true }, modifier = Modifier.align(Alignment.BottomEnd)) {
                    Icon(Icons.Rounded.Fullscreen, contentDescription = "Развернуть видео", modifier = Modifier.size(30.dp), tint = Color.White)
                }
            }
        }
    }
    // A camera preview hides the dialog but does not clear the flag, so the dialog comes back when
    // the camera preview goes away.
    if (fullscreen && cameraPreview == null) {
        // Without the platform default width, the dialog spans the whole screen.
        Dialog(onDismissRequest = { fullscreen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The controls stand on black: they keep the dark scheme in either theme.
            VoiceTheme("dark") {
                Surface(color = Color.Black, modifier = Modifier.fillMaxSize()) {
                    Column {
                        IconButton(onClick = { fullscreen = false }) {
                            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Закрыть полный экран", tint = Color.White)
                        }
                        // The canvas takes the height left between the back button and the
                        // controls.
                        VideoCanvas(uiState, actions, Modifier.weight(1f).fillMaxWidth())
                        VideoLayerControls(uiState, actions)
                    }
                }
            }
        }
    }
}

/** A clip with a picture of its own: video or image. */
internal val TakeUi.isVisualLayer: Boolean
    get() = mediaKind != ClipMediaKind.AUDIO && (videoPath != null || imagePath != null)

/**
 * The layers that show at [playheadMillis], bottom first: a higher zIndex goes above, and at the
 * same zIndex the upper lane does.
 */
internal fun visibleLayers(takes: List<TakeUi>, playheadMillis: Long): List<TakeUi> = takes
    .filter { it.isVisualLayer && playheadMillis >= it.offsetMillis && playheadMillis < it.offsetMillis + it.playbackDurationMillis }
    .sortedWith(compareBy<TakeUi> { it.videoZIndex }.thenByDescending { it.trackOrder })

/**
 * The largest canvas of the project's frame aspect in the space given, with the layers of the
 * playhead on it and the title over them, with subtitles the notes of the clips under the playhead
 * near the bottom. Gestures move, scale and rotate the selected layer when it shows, else the top
 * one; the title is dragged on its own.
 */
@Composable
private fun VideoCanvas(uiState: RecorderUiState, actions: VideoLayerActions, modifier: Modifier) {
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        val options = uiState.videoOptions
        // The aspect is width over height in floats. For example, 1080x1920 gives 0.5625.
        val fitted = VideoLayerGeometry.fitInside(constraints.maxWidth, constraints.maxHeight, options.width.toFloat() / options.height)
        val canvas = IntSize(fitted.widthPixels.toInt(), fitted.heightPixels.toInt())
        val layers = visibleLayers(uiState.takes, uiState.playbackPositionMillis)
        // layers is bottom first, so lastOrNull() is the top layer. A selected take outside the
        // playhead window is not the target.
        val target = layers.firstOrNull { it.id == uiState.selectedTake?.id } ?: layers.lastOrNull()
        val density = LocalDensity.current
        Box(
            modifier = Modifier
                .size(with(density) { canvas.width.toDp() }, with(density) { canvas.height.toDp() })
                .clipToBounds()
                .background(Color.Black)
                .testTag("video-canvas"),
            contentAlignment = Alignment.Center,
        ) {
            // key(take.id) keeps each layer's player and decoded frame with its take when the
            // order or the set of visible layers changes.
            layers.forEach { take ->
                key(take.id) { VideoLayer(take, canvas, uiState.isPlaying, uiState.playbackPositionMillis, options.backgroundBlur) }
            }
            // Added after the layers, the gesture surface sits above them and gets touches first.
            // The title, added after it, takes its own drags before that.
            target?.let { LayerGestures(it, canvas, actions.onVideoTransformChange) }
            if (options.title.isNotBlank()) VideoTitle(options, canvas, actions.onMoveVideoTextOverlay)
            // This is the same half-open window as visibleLayers, but over all takes, audio
            // included. A note shows from the offset up to, but not at, offset plus duration.
            val notes = uiState.takes.filter { it.note.isNotBlank() && uiState.playbackPositionMillis - it.offsetMillis in 0 until it.playbackDurationMillis }
            // distinct() shows a note once even when several clips under the playhead carry it.
            if (options.subtitles && notes.isNotEmpty()) Text(
                notes.map { it.note }.distinct().joinToString("\n"), color = Color.White, style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp).testTag("video-caption"),
            )
        }
    }
}

/** The title centred at its normalized place; a drag moves it, kept when let go. */
@Composable
private fun BoxScope.VideoTitle(options: VideoOptions, canvas: IntSize, onMove: (Float, Float) -> Unit) {
    // Keyed on the stored place, so a new place from the state resets this local one. During a
    // drag only the local copy moves.
    var place by remember(options.titleX, options.titleY) { mutableStateOf(Offset(options.titleX, options.titleY)) }
    Text(
        options.title, color = Color.White, style = MaterialTheme.typography.titleLarge,
        modifier = Modifier
            .align(Alignment.TopStart)
            .layout { measurable, constraints ->
                val text = measurable.measure(constraints)
                // The layout keeps the text's own size and places it so its centre lands on the
                // normalized point. For example, x 0.5 on a 1000 px canvas with 200 px text gives
                // 400.
                layout(text.width, text.height) {
                    text.place((place.x * canvas.width - text.width / 2f).roundToInt(), (place.y * canvas.height - text.height / 2f).roundToInt())
                }
            }
            .pointerInput(canvas, options) {
                // The new place is reported once, when the finger lifts, not on every move.
                detectDragGestures(onDragEnd = { onMove(place.x, place.y) }) { change, drag ->
                    change.consume()
                    // A drag in pixels becomes a normalized step: 50 px on a 1000 px wide canvas
                    // adds 0.05. The centre is clamped to 0..1 so it stays on the canvas.
                    place = Offset((place.x + drag.x / canvas.width).coerceIn(0f, 1f), (place.y + drag.y / canvas.height).coerceIn(0f, 1f))
                }
            }
            .testTag("video-title"),
    )
}

/** A surface over the canvas that turns pinch, pan and rotation into [take]'s new transform. */
@Composable
private fun LayerGestures(take: TakeUi, canvas: IntSize, onChange: (String, Float, Float, Float, Float) -> Unit) {
    // The pointer block restarts only for a new take id or canvas. These holders let it read the
    // current transform and callback without restarting.
    val takeState = rememberUpdatedState(take)
    val onChangeState = rememberUpdatedState(onChange)
    Box(modifier = Modifier.fillMaxSize().pointerInput(take.id, canvas, LayerTransformGestures(takeState, canvas, onChangeState)))
}

/** One layer fitted to the canvas and placed by its transform. */
@Composable
private fun VideoLayer(take: TakeUi, canvas: IntSize, playing: Boolean, playheadMillis: Long, blur: Boolean) {
    // An image path wins over a video path. Layers here come from visibleLayers, so one of the two
    // is set.
    val path = take.imagePath ?: checkNotNull(take.videoPath)
    // The aspect is read on the IO dispatcher and stays null until it is known.
    val aspect by produceState<Float?>(null, path) { value = withContext(Dispatchers.IO) { layerAspectRatio(take, path) } }
    val fitted = VideoLayerGeometry.fitInside(canvas.width, canvas.height, aspect ?: 0f)
    // Filling the frame enlarges the fitted size until the other side reaches the canvas too.
    val cover = maxOf(canvas.width / fitted.widthPixels, canvas.height / fitted.heightPixels)
    val size = if (take.videoFill) FittedVideoLayer(fitted.widthPixels * cover, fitted.heightPixels * cover) else fitted
    val density = LocalDensity.current
    val sourceMillis = TimelineGeometry.sourcePositionAtPlayhead(take, playheadMillis)
    // Only a fitted layer leaves empty bands for the blurred backdrop; a filled one already covers
    // the frame.
    if (blur && !take.videoFill) {
        // Around the fitted layer, a blurred copy of its picture that fills the frame.
        Box(
            modifier = Modifier
                .size(with(density) { (fitted.widthPixels * cover).toDp() }, with(density) { (fitted.heightPixels * cover).toDp() })
                .blur(24.dp)
                .graphicsLayer { scaleX = if (take.videoMirrored) -1f else 1f }
                .semantics { contentDescription = "Размытый фон ${take.trackName}" },
        ) {
            if (take.imagePath != null) StillImage(path, active = true, take.visualAdjustments)
            else VideoStill(take.id, path, sourceMillis, ColorMatrix(take.visualAdjustments.previewColorMatrix()))
        }
    }
    val translation = VideoTransformCoordinates.previewTranslation(
        VideoLayerTransform(offsetXNormalized = take.videoOffsetXNormalized, offsetYNormalized = take.videoOffsetYNormalized),
        canvas.width,
        canvas.height,
    )
    val adjustments = ColorMatrix(take.visualAdjustments.previewColorMatrix())
    Box(
        modifier = Modifier
            .size(with(density) { size.widthPixels.toDp() }, with(density) { size.heightPixels.toDp() })
            .graphicsLayer {
                translationX = translation.xPixels
                translationY = translation.yPixels
                // Mirroring is a negative horizontal scale, so it combines with the layer's own
                // scale. Scale and rotation act about the layer's centre.
                scaleX = if (take.videoMirrored) -take.videoScale else take.videoScale
                scaleY = take.videoScale
                rotationZ = take.videoRotationDegrees
            }
            .semantics { contentDescription = "Слой ${take.trackName}" },
    ) {
        // This resets only for a new path, so once playback fails, the file shows stills for as
        // long as it stays here.
        var failed by remember(path) { mutableStateOf(false) }
        when {
            take.imagePath != null -> StillImage(path, active = true, take.visualAdjustments)
            // Live playback runs only while playing. When paused, the still at the source position
            // shows.
            playing && !failed -> LivePlayer(take, path, sourceMillis, adjustments) { failed = true }
            else -> VideoStill(take.id, path, sourceMillis, adjustments)
        }
    }
}

/**
 * A muted player of the layer's file inside R.layout.timeline_video_surface, kept on the timeline's
 * time. Its last frame is retained for the still that follows it.
 */
@Composable
private fun LivePlayer(take: TakeUi, path: String, sourceMillis: Long, adjustments: ColorMatrix, onFailed: () -> Unit) {
    val context = LocalContext.current
    val player = remember(path) { mutableStateOf<TimelineVideoPlayer?>(null) }
    // The player's callbacks outlive recompositions; through this holder they call the latest
    // onFailed.
    val failed = rememberUpdatedState(onFailed)
    // There is one player per file: a new path ends the old effect and builds another player.
    DisposableEffect(path) {
        // A busy decoder gate or a player that cannot be built leaves the still in its place.
        val created = runCatching {
            TimelineVideoPlayer(
                context, path,
                onPlaybackError = { failed.value() },
                onFrameRetained = { RetainedPreviewFrames.put(take.id, it) },
            )
        }.onFailure { failed.value() }.getOrNull()
        player.value = created
        LivePlayerDisposable(created, player)
    }
    // Re-synced when the player arrives and whenever the source position or speed changes.
    LaunchedEffect(player.value, sourceMillis, take.speed) { player.value?.sync(true, sourceMillis, take.speed) }
    AndroidView(
        factory = { LayoutInflater.from(it).inflate(R.layout.timeline_video_surface, null) as PlayerView },
        update = { view -> player.value?.attachView(view) },
        modifier = Modifier.fillMaxSize().graphicsLayer {
            // A view's pixels take the colour adjustments as a render effect, from Android 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // adjustments.values is the 4x5 matrix as 20 floats. Below Android 12, live video
                // shows without the colour adjustments.
                renderEffect = RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(adjustments.values)).asComposeRenderEffect()
            }
        },
    )
}

/**
 * The paused frame at [sourceMillis], decoded by one retriever per file while the position moves;
 * until it comes, the frame the player retained.
 */
@Composable
private fun VideoStill(takeId: String, path: String, sourceMillis: Long, adjustments: ColorMatrix) {
    // The loader runs once per path and reads the latest requested position through this holder
    // instead of restarting.
    val requested = rememberUpdatedState(sourceMillis)
    val frame = remember(path) { mutableStateOf<ImageBitmap?>(null) }
    // -1 means no frame has been decoded yet for this path.
    val loaded = remember(path) { mutableLongStateOf(-1L) }
    val unavailable = remember(path) { mutableStateOf(false) }
    LaunchedEffect(path) {
        withVideoPreviewRetriever { retriever -> loadVideoStill(retriever, path, requested, frame, loaded, unavailable) }
    }
    // Before the first decode, the frame the live player retained for this take fills in.
    val shown = frame.value ?: RetainedPreviewFrames.get(takeId)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            shown != null -> Image(
                shown, contentDescription = "Кадр видео", modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit, colorFilter = ColorFilter.colorMatrix(adjustments),
            )
            // While loading with nothing retained and no failure, the box stays blank.
            unavailable.value -> Text("Видео недоступно", color = StudioTextMuted, modifier = Modifier.padding(4.dp))
        }
    }
}
