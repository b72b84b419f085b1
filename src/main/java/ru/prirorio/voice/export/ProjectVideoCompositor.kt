/*
 * Starts a video export of a project into a new file, pairing the composition built by
 * ProjectCompositionFactory with an audio file that has already been mixed. Each export call
 * checks its preconditions, cancels preview proxy preparation and reserves the shared decoder
 * gate. It then hands everything, including the decoder factory provider, to a VideoExportJob that
 * it starts immediately. The two overloads differ only in taking a whole project or a
 * FinalizationSnapshot.
 */
package ru.prirorio.voice.export

import android.content.Context
import android.os.Looper
import androidx.media3.common.util.Size
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.transformer.Codec
import androidx.media3.transformer.DefaultDecoderFactory
import java.io.File
import ru.prirorio.voice.playback.VideoPreviewProxies
import ru.prirorio.voice.project.StudioProject

/**
 * The provider receives a software-preference flag from the job and returns the decoder factory to
 * use; the default turns on decoder fallback for every mime type.
 */
internal class ProjectVideoCompositor(
    private val context: Context,
    private val decoderFactoryProvider: (preferSoftwareVideoDecoders: Boolean) -> Codec.DecoderFactory =
        { preferSoftwareVideoDecoders ->
            val builder = DefaultDecoderFactory.Builder(context)
                .setEnableDecoderFallback(true)
            if (preferSoftwareVideoDecoders) {
                // Video decoding is limited to software-only codecs; other mime types keep all decoders.
                builder.setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                    MediaCodecSelector.DEFAULT
                        .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                        .filterNot { decoder -> mimeType.startsWith("video/") && !decoder.softwareOnly }
                }
            }
            builder.build()
        }
) {

    fun export(
        project: StudioProject,
        mixedAudioFile: File,
        destination: File,
        outputSize: Size = project.videoOptions.let { Size(it.width, it.height) },
        onFailureDetails: (Throwable) -> Unit = {},
        onProgress: (Int?) -> Unit = {},
        onRetry: () -> Unit = {},
        onComplete: (File?, String?) -> Unit
    ): VideoExportJob {
        // Only the main thread may start an export; any other thread gets an
        // IllegalStateException.
        check(Looper.myLooper() == Looper.getMainLooper())
        // An existing destination is rejected rather than overwritten, so callers must supply a
        // fresh path.
        require(!destination.exists()) {
            "Video export destination already exists"
        }
        // parentFile is null for a bare file name, so mkdirs is not called and the check fails
        // with the directory message.
        if (destination.parentFile?.exists() != true) {
            check(destination.parentFile?.mkdirs() == true) {
                "Could not create video export directory"
            }
        }
        require(mixedAudioFile.isFile) {
            "Сведённая аудиодорожка не подготовлена"
        }
        val composition = ProjectCompositionFactory(outputSize).create(project, mixedAudioFile.path)
        // Preview proxy preparation is stopped and a decoder gate reservation is taken before the
        // job starts; the job takes over the reservation.
        VideoPreviewProxies.cancelPreparation()
        val reservation = VideoPreviewProxies.decoderGate.reserve()
        return VideoExportJob(
            context = context,
            composition = composition,
            destination = destination,
            reservation = reservation,
            decoderFactoryProvider = decoderFactoryProvider,
            onFailureDetails = onFailureDetails,
            onProgress = onProgress,
            onRetry = onRetry,
            onComplete = onComplete
        ).also { it.start() }
    }

    // Runs the same steps as the project overload, but builds the composition from a finalization
    // snapshot, and the default output size comes from the snapshot's project.
    fun export(
        snapshot: FinalizationSnapshot,
        mixedAudioFile: File,
        destination: File,
        outputSize: Size = snapshot.project.videoOptions.let { Size(it.width, it.height) },
        onFailureDetails: (Throwable) -> Unit = {},
        onProgress: (Int?) -> Unit = {},
        onRetry: () -> Unit = {},
        onComplete: (File?, String?) -> Unit
    ): VideoExportJob {
        check(Looper.myLooper() == Looper.getMainLooper())
        require(!destination.exists()) { "Video export destination already exists" }
        if (destination.parentFile?.exists() != true) {
            check(destination.parentFile?.mkdirs() == true) { "Could not create video export directory" }
        }
        require(mixedAudioFile.isFile) { "Сведённая аудиодорожка не подготовлена" }

        val composition = ProjectCompositionFactory(outputSize).create(snapshot, mixedAudioFile.path)
        VideoPreviewProxies.cancelPreparation()
        val reservation = VideoPreviewProxies.decoderGate.reserve()
        return VideoExportJob(
            context = context,
            composition = composition,
            destination = destination,
            reservation = reservation,
            decoderFactoryProvider = decoderFactoryProvider,
            onFailureDetails = onFailureDetails,
            onProgress = onProgress,
            onRetry = onRetry,
            onComplete = onComplete
        ).also { it.start() }
    }
}
