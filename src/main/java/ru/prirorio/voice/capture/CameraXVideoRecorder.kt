/*
 * Records video with CameraX from one camera, or from the front and back cameras at once, into one
 * file per camera, and lets a running recording continue across a camera switch as a chain of
 * segments. bind obtains the camera provider and attaches preview and VideoCapture use cases.
 * start validates the outputs and calls startBatch, which starts one Recording per capture and
 * waits for every Finalize event before passing the files to onBatchFinalized. That handler
 * deletes everything when cancelling, rebinds and starts the next segment batch when a switch is
 * pending, or calls finishSession, which joins segments or, on error, keeps the largest segment
 * per camera. The provider listener and recording events run on the main executor.
 */
package ru.prirorio.voice.capture

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class CameraXVideoRecorder(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val secondaryPreviewView: PreviewView? = null,
    /** "FHD", "HD" or "SD": the quality asked for, else the nearest the camera has. */
    private val quality: String = "FHD",
) {

    /**
     * The provider future listener and every recording event are delivered through this
     * main-thread executor.
     */
    private val executor = ContextCompat.getMainExecutor(context)
    /**
     * Recordings of the batch now running, in capture order; empty means no batch is active, which
     * stop, pause, resume and switchCamera use as their guard.
     */
    private val recordings = mutableListOf<Recording>()
    /**
     * One capture in single mode, two in dual mode (front first, then back); start requires
     * exactly as many output files.
     */
    private val videoCaptures = mutableListOf<VideoCapture<Recorder>>()
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set by switchCamera while recording and consumed in onBatchFinalized once every recording of
     * the batch has finalized.
     */
    private var pendingSwitch: PendingSwitch? = null
    private var currentFacing: CameraFacing = CameraFacing.FRONT
    /**
     * Non-null from a successful start until finishSession or a cancel clears it, so it marks an
     * open session.
     */
    private var sessionCallback: ((List<File>, String?) -> Unit)? = null
    private var dualMode: Boolean = false
    /**
     * Files passed to start; the first batch writes straight into them and later segment names are
     * derived from them.
     */
    private var logicalOutputs: List<File> = emptyList()
    /**
     * Zero-based count of switches in the session; the batch after the first switch writes
     * "-segment-2".
     */
    private var segmentIndex = 0
    /**
     * One list per camera index, holding that camera's finalized non-empty segments in recording
     * order.
     */
    private var finalizedSegments = mutableListOf<MutableList<File>>()
    /**
     * While true, the next batch finalize deletes every file of the session instead of keeping it.
     */
    private var cancelling = false

    /**
     * Work happens in the provider listener, so any exception from unbinding or binding is
     * reported through onError rather than thrown to the caller.
     */
    fun bind(
        facing: CameraFacing = CameraFacing.FRONT,
        dual: Boolean = false,
        onReady: () -> Unit = {},
        onError: (String) -> Unit,
    ) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener(
            {
                runCatching {
                    val provider = providerFuture.get()
                    cameraProvider = provider
                    // Captures from an earlier bind are dropped together with their bindings, so
                    // videoCaptures matches only what is bound now.
                    provider.unbindAll()
                    videoCaptures.clear()
                    currentFacing = facing
                    dualMode = dual
                    if (dual) bindDual(provider) else bindSingle(provider, facing)
                    notifyWhenPreviewIsStreaming(dual, onReady)
                }.onFailure { error ->
                    onError(error.message ?: "Не удалось открыть камеру")
                }
            },
            executor,
        )
    }

    /**
     * Both observers and the direct call below run the same readiness check; compareAndSet lets
     * onReady fire at most once even if several STREAMING updates arrive.
     */
    private fun notifyWhenPreviewIsStreaming(dual: Boolean, onReady: () -> Unit) {
        val sent = AtomicBoolean(false)
        fun notifyIfReady() {
            val first = previewView.previewStreamState.value == PreviewView.StreamState.STREAMING
            val second = !dual || secondaryPreviewView?.previewStreamState?.value ==
                PreviewView.StreamState.STREAMING
            if (first && second && sent.compareAndSet(false, true)) onReady()
        }
        // Observers of an earlier bind or switch are removed, so only this one can fire.
        previewView.previewStreamState.removeObservers(lifecycleOwner)
        secondaryPreviewView?.previewStreamState?.removeObservers(lifecycleOwner)
        previewView.previewStreamState.observe(lifecycleOwner) { notifyIfReady() }
        if (dual) secondaryPreviewView?.previewStreamState?.observe(lifecycleOwner) { notifyIfReady() }
        notifyIfReady()
    }

    private fun bindSingle(provider: ProcessCameraProvider, facing: CameraFacing) {
        val videoCapture = videoCapture()
        val selector = if (facing == CameraFacing.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA
        provider.bindToLifecycle(lifecycleOwner, selector, preview(previewView), videoCapture)
        videoCaptures += videoCapture
    }

    /**
     * Fails through check when there is no secondary view or no concurrent group with both a front
     * and a back lens; bind then forwards the message to onError.
     */
    private fun bindDual(provider: ProcessCameraProvider) {
        val secondary = checkNotNull(secondaryPreviewView) {
            "Для двух камер нужен второй экран предпросмотра"
        }
        val combination = provider.availableConcurrentCameraInfos.firstOrNull { group ->
            group.any { it.lensFacing == CameraSelector.LENS_FACING_FRONT } &&
                group.any { it.lensFacing == CameraSelector.LENS_FACING_BACK }
        }
        check(combination != null) {
            "Этот телефон не поддерживает одновременную запись с фронтальной и основной камер"
        }
        val frontCapture = videoCapture()
        val backCapture = videoCapture()
        val frontGroup = UseCaseGroup.Builder()
            .addUseCase(preview(previewView))
            .addUseCase(frontCapture)
            .build()
        val backGroup = UseCaseGroup.Builder()
            .addUseCase(preview(secondary))
            .addUseCase(backCapture)
            .build()
        provider.bindToLifecycle(
            listOf(
                ConcurrentCamera.SingleCameraConfig(
                    CameraSelector.DEFAULT_FRONT_CAMERA,
                    frontGroup,
                    lifecycleOwner,
                ),
                ConcurrentCamera.SingleCameraConfig(
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    backGroup,
                    lifecycleOwner,
                ),
            ),
        )
        // Front is added first, so outputs[0] must be the front file and outputs[1] the back file.
        videoCaptures += frontCapture
        videoCaptures += backCapture
    }

    private fun preview(view: PreviewView): Preview {
        return Preview.Builder()
            .setTargetRotation(android.view.Surface.ROTATION_0)
            .build()
            .also { preview -> preview.setSurfaceProvider(view.surfaceProvider) }
    }

    /**
     * getValue throws for any quality string other than the three keys; the fallback takes a lower
     * quality first, then a higher one, so "HD" on a camera without HD tries SD before FHD.
     */
    private fun videoCapture(): VideoCapture<Recorder> {
        val recorder = Recorder.Builder()
            .setQualitySelector(
                mapOf("FHD" to Quality.FHD, "HD" to Quality.HD, "SD" to Quality.SD).getValue(quality).let {
                    QualitySelector.from(it, FallbackStrategy.lowerQualityOrHigherThan(it))
                },
            )
            .build()
        return VideoCapture.withOutput(recorder).apply {
            targetRotation = android.view.Surface.ROTATION_0
        }
    }

    /**
     * The checks reject a second session, a call before bind, and a file count that differs from
     * the bound cameras (one file single, two dual).
     */
    fun start(outputs: List<File>, onFinalized: (List<File>, String?) -> Unit) {
        check(recordings.isEmpty()) { "Video recording is already active" }
        check(sessionCallback == null) { "Video recording session is already active" }
        check(videoCaptures.isNotEmpty()) { "Camera preview is not ready" }
        check(outputs.size == videoCaptures.size) {
            "Для каждой камеры нужен отдельный видеофайл"
        }
        logicalOutputs = outputs
        segmentIndex = 0
        finalizedSegments = MutableList(outputs.size) { mutableListOf() }
        cancelling = false
        startBatch(outputs)
        // Set only once the batch has started, so a start that throws leaves no session behind.
        sessionCallback = onFinalized
    }

    /**
     * Directories and output existence are checked for all files before any recording starts;
     * completed and errors are local, so each batch counts only its own finalize events.
     */
    private fun startBatch(outputs: List<File>) {
        outputs.forEach { output ->
            if (output.parentFile?.exists() != true && output.parentFile?.mkdirs() != true) {
                throw IllegalStateException("Could not create video directory")
            }
        }
        outputs.forEach { output ->
            check(!output.exists()) { "Video output already exists" }
        }
        val completed = mutableMapOf<Int, File?>()
        val errors = mutableListOf<String>()
        try {
            videoCaptures.forEachIndexed { index, capture ->
                val output = outputs[index]
                val options = FileOutputOptions.Builder(output).build()
                val recording = capture.output
                    .prepareRecording(context, options)
                    .start(executor) { event ->
                        if (event !is VideoRecordEvent.Finalize) return@start
                        // A file counts only if finalize had no error and it is a non-empty
                        // regular file; otherwise the index still gets a null entry so the
                        // completion count below still reaches the camera total.
                        completed[index] = output.takeIf {
                            !event.hasError() && it.isFile && it.length() > 0L
                        }
                        // ERROR_NO_VALID_DATA is not reported as an error; that camera's file
                        // simply drops out as null above.
                        if (event.hasError() && event.error != VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA) {
                            errors += "Камера ${index + 1} не завершила видео: ${event.error}"
                        }
                        // The batch is complete once every camera has reported its finalize event
                        if (completed.size == videoCaptures.size) {
                            recordings.clear()
                            // Sorting by index fixes the order whichever camera finalizes first:
                            // back (1) before front (0) still gives [front, back].
                            onBatchFinalized(completed.toSortedMap().values.toList(), errors.takeIf {
                                it.isNotEmpty()
                            }?.joinToString(". "))
                        }
                    }
                recordings += recording
            }
        } catch (error: Throwable) {
            recordings.forEach { recording -> runCatching { recording.stop() } }
            recordings.clear()
            outputs.forEach { output -> if (output.isFile && output.length() == 0L) output.delete() }
            throw error
        }
    }

    /**
     * Runs once per batch after every camera has finalized; cancelling wipes the whole session
     * without calling the session callback.
     */
    private fun onBatchFinalized(files: List<File?>, error: String?) {
        if (cancelling) {
            files.filterNotNull().forEach(File::delete)
            finalizedSegments.flatten().forEach(File::delete)
            logicalOutputs.forEach(File::delete)
            recordings.clear()
            finalizedSegments = mutableListOf()
            logicalOutputs = emptyList()
            sessionCallback = null
            pendingSwitch = null
            cancelling = false
            return
        }
        // getOrNull tolerates finalizedSegments having been replaced by an empty list.
        files.forEachIndexed { index, file -> file?.let { finalizedSegments.getOrNull(index)?.add(it) } }
        val pending = pendingSwitch
        // A switch whose batch finalized with an error ends the session instead of switching.
        if (pending != null && error != null) {
            pendingSwitch = null
            pending.onError(error)
            finishSession(error)
            return
        }
        if (pending != null) {
            pendingSwitch = null
            runCatching {
                val provider = checkNotNull(cameraProvider) { "Камера недоступна" }
                provider.unbindAll()
                videoCaptures.clear()
                currentFacing = pending.facing
                bindSingle(provider, pending.facing)
                // The next batch waits for the new preview to stream; if the session ended in the
                // meantime, nothing starts.
                notifyWhenPreviewIsStreaming(dual = false) {
                if (sessionCallback == null) return@notifyWhenPreviewIsStreaming
                segmentIndex += 1
                // Example: output "/v/clip.mp4" gives "/v/clip-segment-2.mp4" after the first
                // switch and "-segment-3.mp4" after the second.
                val nextOutputs = logicalOutputs.map { output ->
                    File(
                        output.parentFile,
                        "${output.nameWithoutExtension}-segment-${segmentIndex + 1}.mp4",
                    )
                }
                runCatching { startBatch(nextOutputs) }
                    .onSuccess { pending.onReady() }
                    .onFailure { switchError ->
                        pending.onError(
                            switchError.message ?: "Не удалось продолжить запись с другой камеры",
                        )
                        finishSession(switchError.message)
                    }
            }
            }.onFailure { switchError ->
                pending.onError(switchError.message ?: "Не удалось переключить камеру")
                finishSession(switchError.message)
            }
            return
        }
        finishSession(error)
    }

    /**
     * Returns without effect when no session is open; state is cleared before the callback runs,
     * so the callback can start a new session.
     */
    private fun finishSession(error: String?) {
        val callback = sessionCallback ?: return
        sessionCallback = null
        pendingSwitch = null
        val segments = finalizedSegments.map { cameraSegments -> cameraSegments.toList() }
        finalizedSegments = mutableListOf()
        logicalOutputs = emptyList()
        if (error != null) {
            // Keep only the largest usable segment per camera and delete the rest
            val recoverable = segments.mapNotNull { cameraSegments ->
                val best = cameraSegments
                    .filter { file -> file.isFile && file.length() > 0L }
                    .maxByOrNull { file -> file.length() }
                cameraSegments.forEach { file -> if (file != best) file.delete() }
                best
            }
            callback(recoverable, error)
        } else {
            // Without an error, every camera's segment list goes to VideoSegmentJoiner, which
            // delivers the result to the callback.
            VideoSegmentJoiner().join(segments, callback)
        }
    }

    /**
     * Returns false in dual mode or while a switch is waiting; with no session it just rebinds,
     * while during a recording it stops the batch and onBatchFinalized does the rebind.
     */
    fun switchCamera(
        facing: CameraFacing,
        onReady: () -> Unit = {},
        onError: (String) -> Unit,
    ): Boolean {
        if (dualMode || pendingSwitch != null) return false
        if (sessionCallback == null) {
            bind(facing, dual = false, onReady = onReady, onError = onError)
            return true
        }
        // A session between segments has no batch to stop, so the request is refused.
        if (recordings.isEmpty()) return false
        pendingSwitch = PendingSwitch(facing = facing, onReady = onReady, onError = onError)
        recordings.forEach(Recording::stop)
        return true
    }

    /**
     * Dropping any pending switch makes the finalize path end the session through finishSession
     * instead of rebinding.
     */
    fun stop(): Boolean {
        if (recordings.isEmpty()) return false
        pendingSwitch = null
        recordings.forEach(Recording::stop)
        return true
    }

    /**
     * With a batch running only the flag is set and onBatchFinalized deletes the files; between
     * segments the files are deleted here and onFinalized is never called.
     */
    fun cancel(): Boolean {
        if (sessionCallback == null) return false
        cancelling = true
        pendingSwitch = null
        if (recordings.isEmpty()) {
            finalizedSegments.flatten().forEach(File::delete)
            logicalOutputs.forEach(File::delete)
            finalizedSegments = mutableListOf()
            logicalOutputs = emptyList()
            sessionCallback = null
            cancelling = false
            return true
        }
        recordings.forEach(Recording::stop)
        return true
    }

    fun pause(): Boolean {
        if (recordings.isEmpty()) return false
        recordings.forEach(Recording::pause)
        return true
    }

    fun resume(): Boolean {
        if (recordings.isEmpty()) return false
        recordings.forEach(Recording::resume)
        return true
    }

    /**
     * Stop failures are ignored so unbinding and clearing still happen.
     */
    fun release() {
        recordings.forEach { recording -> runCatching { recording.stop() } }
        recordings.clear()
        cameraProvider?.unbindAll()
        cameraProvider = null
        videoCaptures.clear()
        pendingSwitch = null
        cancelling = false
    }

    /**
     * Target facing and the caller's callbacks from switchCamera, held until the current batch
     * finalizes.
     */
    private data class PendingSwitch(
        val facing: CameraFacing,
        val onReady: () -> Unit,
        val onError: (String) -> Unit,
    )
}
